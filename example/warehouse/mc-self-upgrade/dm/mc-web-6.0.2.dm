sample deployment package mc-web-6.0.2
