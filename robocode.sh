#!/usr/bin/env bash
# Builds the robot, then starts Robocode 1.9.4.7 (from Maven Central) with it installed on a battle file.
# Usage: ./robocode.sh BATTLE_FILE [ROBOCODE_ARGS...], e.g. ./robocode.sh battles/1v1.battle -nodisplay
# Java options, such as -DPAINTING=true, go in JAVA_OPTS.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
exec java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED \
	--add-opens=java.desktop/javax.swing.text=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED $JAVA_OPTS \
	-cp "$(cat target/robocode/classpath)" robocode.Robocode -cwd target/robocode -battle "$@"
