#!/bin/sh
# 替身密钥材料：用 keytool 生成测试与示例所需的证书（不是银行签发的证书）。
#   client.p12  企业文件证书（口令 client123）
#   ukey.p12    模拟 USB Key 中的证书（口令 ukey123，由 -Dukey.file / -Dukey.password 指定）
#   server.p12  平台替身服务端证书，SAN dns:localhost（口令 changeit）
#   trust.p12   信任库，含服务端证书（口令 changeit，-Djavax.net.ssl.trustStore 指定）
# 用法：sh stubs/keys.sh 目录；已存在则不重新生成。
set -e
DIR=${1:-target/keys}
[ -f "$DIR/trust.p12" ] && exit 0
mkdir -p "$DIR"
rm -f "$DIR"/*.p12 "$DIR"/server.crt
gen() {
	keytool -genkeypair -storetype PKCS12 -keyalg RSA -keysize 2048 -validity 3650 \
		-keystore "$DIR/$1.p12" -storepass "$2" -keypass "$2" -alias "$1" -dname "$3" $4
}
gen client client123 "CN=WLPT Test Client,O=Test Enterprise,C=CN"
gen ukey ukey123 "CN=WLPT UKey Holder,O=Test Enterprise,C=CN"
gen server changeit "CN=localhost,O=Platform Stand-in,C=CN" "-ext SAN=dns:localhost"
keytool -exportcert -rfc -keystore "$DIR/server.p12" -storepass changeit -alias server -file "$DIR/server.crt"
keytool -importcert -noprompt -storetype PKCS12 -keystore "$DIR/trust.p12" -storepass changeit -alias server -file "$DIR/server.crt"
