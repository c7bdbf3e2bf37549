-- Sample MC data for the example: what the host's database holds before an upgrade.
INSERT INTO T_MC_COMMONCONF (FID, FNUMBER, FPARENT, FISLEAF, FVALUE) VALUES (11, 'cloud', 'root_id', '0', NULL),
    (12, 'cloud.url', '11', '1', 'http://license.local');
INSERT INTO T_MC_TENANTS (FID, FNUMBER, FTENANT) VALUES (1, 'tenant-a', 'tenant-a');
INSERT INTO T_MC_DATACENTER (FID, FNUMBER, FTENANTID, FENABLE) VALUES (101, 'dc1', 1, '1');
INSERT INTO T_MC_ENVIRONMENT (FID, FNUMBER, FENABLE, FZKURL, FZKROOTPATH) VALUES (1, 'env1', '1', 'zk1:2181', '/mc/'),
    (2, 'env2', '1', '', '/');
INSERT INTO T_MC_ENVIRONMENT_L (FPKID, FID, FLOCALEID, FNAME) VALUES ('E1CN', 1, 'zh_CN', '生产环境'), ('E1TW', 1, 'zh_TW', '生產環境'),
    ('E2CN', 2, 'zh_CN', '测试环境'), ('E2TW', 2, 'zh_TW', '測試環境');
INSERT INTO T_MC_USER (FID, FNUMBER, FPASSWORD, FTRUENAME, FISADMIN, FISGUEST) VALUES (201, 'administrator', 'secret', '管理员', '1', '0'),
    (202, 'guest', 'secret', '访客', '0', '1');
INSERT INTO T_PERM_OLDADMINENABLE (FID, FENABLE) VALUES (1, '0');
INSERT INTO T_OPEN_APISERVICE (FID, FURL, FURLFORMAT) VALUES (1, '/kapi/mc/upgrade', '/app/{appId}/{servicename}');
