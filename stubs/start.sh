#!/usr/bin/env bash
# The start command (see README): starts the stand-in renderer on a loopback address, then the app
# under Robolectric as a launcher would (stubs/host/.../AppHost.java) on the documents of the given
# folder, and prints the screens it opens. Run it after the README's build command.
#   bash stubs/start.sh DOCUMENT_FOLDER [SECONDS]
set -euo pipefail
cd "$(dirname "$0")/.."
docs=$(cd "${1:?usage: bash stubs/start.sh DOCUMENT_FOLDER [SECONDS]}" && pwd)
renderer=127.0.0.2
frames=target/renderer-frames
java -cp target/test-classes com.ht.dmc.stub.StubRenderer "$renderer" "$frames" "M:of_a001" < /dev/null &
trap 'kill $! 2>/dev/null' EXIT
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dnscreendoc.documents="$docs" -Dnscreendoc.seconds="${2:-15}" -Dhtdmc.renderers="$renderer" \
  2>&1 | grep -E '^(==|  |\[ERROR\])' || true
