#!/bin/bash
# ./build.sh test   builds the app and runs every test (installs Debian's aapt and android-framework-res if missing)
# ./build.sh start  starts the stub backend on localhost and the manifest's launcher under Robolectric, printing
#                   the activity and fragment it shows and their visible texts
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
case "${1:-test}" in
  test)  mvn -B verify ;;
  start) mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false ;;
  *)     echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac
