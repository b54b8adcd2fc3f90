#!/bin/sh
# Builds apv.Aspid and runs one headless Robocode battle: ./battle.sh [opponent [rounds]]
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
HOME_DIR=$PWD/robocode-home
mkdir -p "$HOME_DIR/robots/apv"
cp target/classes/apv/*.class "$HOME_DIR/robots/apv/"
cp "$(echo "$CP" | tr : '\n' | grep robocode.samples)" "$HOME_DIR/robots/"
printf 'robocode.battle.numRounds=%s\nrobocode.battle.selectedRobots=apv.Aspid*,%s\n' "${2:-10}" "${1:-sample.Walls}" >target/aspid.battle
java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED \
  --add-opens=java.desktop/sun.awt=ALL-UNNAMED -cp "$CP" robocode.Robocode \
  -cwd "$HOME_DIR" -battle "$PWD/target/aspid.battle" -nodisplay -results "$PWD/target/results.txt"
cat target/results.txt
