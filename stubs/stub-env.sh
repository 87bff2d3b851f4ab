#!/usr/bin/env bash
# Stand-in for the outside world's addresses and certificates: maps the host names the app's code
# names to this machine (a JVM hosts file), and makes a local test CA and one server certificate
# for them, used by the back-end stand-in (BackendStub) and Debian's mosquitto (StubBroker).
# Usage: stub-env.sh <output dir> [loopback address, 127.0.0.1 by default]
set -euo pipefail
out=$1
ip=${2:-127.0.0.1}
hosts="admin.backend-prod.example uat.backend-staging.example app.backend-test.example
  updates.example server.vendor.example www.vendor.example mqtt-broker.example broker.mqtt-service.example"
mkdir -p "$out"
cd "$out"
echo "$ip $(echo $hosts) localhost" > hosts
[ -f truststore.jks ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=DPP stub CA" \
  -keyout ca.key -out ca.pem 2>/dev/null
san=$(for h in $hosts localhost; do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1
openssl req -newkey rsa:2048 -nodes -subj "/CN=dpp-stub" -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$san" > ext.cnf
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 \
  -extfile ext.cnf -out server.pem 2>/dev/null
openssl pkcs12 -export -in server.pem -inkey server.key -name stub -passout pass:changeit -out server.p12
keytool -importcert -noprompt -alias stub-ca -file ca.pem -keystore truststore.jks \
  -storepass changeit -storetype JKS >/dev/null
chmod 644 server.key
