sample deployment package bos-core-6.0.3
