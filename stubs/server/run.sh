#!/usr/bin/env bash
# Builds everything and starts the stand-in server in ./run with the core replacement and the plugin.
# `--no-core` starts it without the core (the plugin then runs its lite mode). Console verbs: see README.
set -euo pipefail
cd "$(dirname "$0")/../.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME
mvn -B -q -ntp -DskipTests package >&2
mkdir -p run/plugins
rm -f run/plugins/BrirotorInsomnia.jar run/plugins/brirotor_core.jar  # other plugins' jars stay
cp plugin/target/BrirotorInsomnia.jar run/plugins/
if [ "${1:-}" != "--no-core" ]; then
    cp stubs/core/target/brirotor-core-standin-*.jar run/plugins/brirotor_core.jar
fi
exec "$JAVA_HOME/bin/java" -cp "stubs/server/target/standin-server-1.0.0.jar:stubs/server/target/lib/*" standin.server.Main run
