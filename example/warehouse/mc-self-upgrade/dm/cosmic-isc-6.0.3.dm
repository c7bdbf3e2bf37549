sample deployment package cosmic-isc-6.0.3
