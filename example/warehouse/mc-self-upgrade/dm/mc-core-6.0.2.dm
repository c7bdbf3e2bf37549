sample deployment package mc-core-6.0.2
