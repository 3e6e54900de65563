#!/bin/sh
# Stand-in for the local model service launcher the plugin runs as <serverPath>/aixcoder.sh:
# starts the JDK HttpServer stubs.server.LocalService (port: $1, else "port" of $HOME/aiXcoder/localconfig2.json).
# Classes: $AIX_STUBS_CP, else the build output next to this folder (../../target/classes).
DIR=$(cd "$(dirname "$0")" && pwd)
CP=${AIX_STUBS_CP:-$DIR/../../target/classes}
JAVA=java
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ] && JAVA=$JAVA_HOME/bin/java
exec "$JAVA" ${HOME:+"-Duser.home=$HOME"} -cp "$CP" stubs.server.LocalService "$@" >>"${TMPDIR:-/tmp}/aixcoder-local-service.log" 2>&1
