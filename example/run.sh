#!/bin/sh
# 端到端示例：构建，启动平台替身，运行示例程序连接 https://localhost:端口，停止替身
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-18443}
W=target/example
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
mkdir -p $W/files $W/upload
cp conf/wlpt_config.xml $W/wlpt_config.xml
java -cp "$CP" stub.PlatformServer $PORT $W/files $W/upload > $W/server.log 2>&1 &
PID=$!
trap 'kill $PID' EXIT
for i in 1 2 3 4 5 6 7 8 9 10; do grep -q listening $W/server.log && break; sleep 1; done
java -cp "$CP" -Djavax.net.ssl.trustStore=target/keys/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	example/Example.java https://localhost:$PORT/NCCB/NECV5B2BMainPlatWLPT target/keys/client.p12 client123 $W/wlpt_config.xml
echo "--- 平台替身记录 ---"
cat $W/server.log
