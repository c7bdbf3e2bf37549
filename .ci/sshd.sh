# Starts a local sshd for the LINUX branch tests (source it: it exports MC_SSH_*).
# Needs root and Debian's openssh-server and unzip.
id mcssh >/dev/null 2>&1 || useradd -m -s /bin/bash mcssh
usermod -p '*' mcssh
ssh_dir=$(mktemp -d)
ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$ssh_dir/id_rsa"
ssh-keygen -q -t ed25519 -N '' -f "$ssh_dir/host_key"
install -d -m 700 -o mcssh -g mcssh /home/mcssh/.ssh
install -m 600 -o mcssh -g mcssh "$ssh_dir/id_rsa.pub" /home/mcssh/.ssh/authorized_keys
ssh_port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("localhost", 0)); print(s.getsockname()[1])')
mkdir -p /run/sshd
/usr/sbin/sshd -f /dev/null -p "$ssh_port" -h "$ssh_dir/host_key" -o ListenAddress=localhost \
    -o PidFile="$ssh_dir/sshd.pid" -o UsePAM=no -o PasswordAuthentication=no \
    -o AuthorizedKeysFile=.ssh/authorized_keys -o Subsystem="sftp internal-sftp"
export MC_SSH_HOST=localhost MC_SSH_PORT=$ssh_port MC_SSH_USER=mcssh MC_SSH_KEY=$ssh_dir/id_rsa
