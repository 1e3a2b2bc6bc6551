#!/usr/bin/env bash
# Starts the stock Apache Karaf distribution, unpacked under target/karaf, with scr and the
# bootstrap bundle installed at boot. Run `mvn -B install` first. Arguments go to bin/karaf.
set -euo pipefail
cd "$(dirname "$0")"
version=4.4.10
karaf=target/karaf/apache-karaf-$version
if [ ! -d "$karaf" ]; then
  mvn -B -q -N org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
    -Dartifact=org.apache.karaf:apache-karaf:$version:tar.gz -DoutputDirectory=target/karaf
  tar xzf target/karaf/apache-karaf-$version.tar.gz -C target/karaf
  sed -i 's/^featuresBoot = \\$/featuresBoot = scr, \\/' "$karaf/etc/org.apache.karaf.features.cfg"
fi
cp agent-bootstrap/target/agent-bootstrap-1.0.0-SNAPSHOT.jar "$karaf/deploy/"
# Karaf's scripts find Java but do not export JAVA_HOME, which AgentBootstrap needs.
export JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
exec "$karaf/bin/karaf" "$@"
