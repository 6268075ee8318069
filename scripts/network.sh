#!/usr/bin/env bash
# Starts a local network (a notary, the Central Bank and two banks, with a web server for each bank)
# from Corda's node and web server capsules: scripts/network.sh start | stop
set -eu
cd "$(dirname "$0")/.."
. scripts/java8.sh
net=build/network
corda=3.3-corda
mvn() { command mvn -q -B "$@"; }

stop() {
  [ -f $net/pids ] || return 0
  while read -r pid; do kill -- -"$pid" 2>/dev/null || true; done < $net/pids
  rm -f $net/pids
  echo "Stopped."
}

node() { # dir, legal name, first port, web port (none for the notary), extra config
  mkdir -p "$net/$1/cordapps"
  cat > "$net/$1/node.conf" <<CONF
myLegalName="$2"
p2pAddress="localhost:$3"
rpcSettings { address="localhost:$(($3 + 1))", adminAddress="localhost:$(($3 + 2))" }
rpcUsers=[{ username=user1, password=test, permissions=[ALL] }]
detectPublicIp=false
devMode=true
${4:+webAddress=\"localhost:$4\"}
${5:-}
CONF
  cp build/jars/corda.jar "$net/$1/"
  cp target/wildfire-1.0.jar build/jars/corda-finance.jar "$net/$1/cordapps/"
  if [ -n "$4" ]; then cp build/jars/corda-webserver.jar "$net/$1/"; fi
}

start() {
  stop
  mvn package -DskipTests
  for a in corda corda-webserver corda-finance; do
    mvn dependency:copy -Dartifact=net.corda:$a:$corda -DoutputDirectory=build/jars -Dmdep.stripVersion=true
  done
  mvn dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=build/classpath.txt
  rm -rf $net && mkdir -p $net
  node Notary "O=Notary,L=London,C=GB" 10002 "" "notary { validating=false }"
  node CentralBank "O=Central Bank,L=New York,C=US" 10005 10008
  node BankA "O=Bank A,L=London,C=GB" 10010 10013
  node BankB "O=Bank B,L=Paris,C=FR" 10015 10018
  java -cp "$(cat build/classpath.txt)" net.corda.nodeapi.internal.network.NetworkBootstrapper $net > build/bootstrap.log
  for dir in $net/*/; do
    (cd "$dir" && { setsid java -jar corda.jar --no-local-shell > node.out 2>&1 & echo $! >> ../pids; })
  done
  for dir in $net/*/; do
    [ -f "$dir/corda-webserver.jar" ] || continue
    (cd "$dir" && { setsid java -jar corda-webserver.jar > webserver.out 2>&1 & echo $! >> ../pids; })
  done
  for port in 10008 10013 10018; do
    for _ in $(seq 180); do
      curl -sf "http://localhost:$port/api/wildfire/me" > /dev/null && break
      sleep 2
    done
    curl -sf "http://localhost:$port/api/wildfire/me" > /dev/null || { echo "web server on $port did not answer"; exit 1; }
    echo "http://localhost:$port/web/login/index.html"
  done
  echo "Stop with: scripts/network.sh stop"
}

"${1:-start}"
