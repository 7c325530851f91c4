#!/usr/bin/env bash
# Starts Load Market (README, "Start"): builds, then runs com.example.StartAppKt on the test class
# path, since Robolectric, the Android host, is a test dependency. Usage: ./start.sh [seed.json]
set -euo pipefail
seed=${1:+$(realpath "$1")}
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath
exec java -Drobolectric.usePreinstrumentedJars=false ${seed:+"-Dseed=$seed"} \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath):target/generated-android/monitor/classes.jar" \
  com.example.StartAppKt
