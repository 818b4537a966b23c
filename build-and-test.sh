#!/bin/bash
# Build and test (README), as root on a clean checkout: builds PatchPro, lays out the stand-in
# Solaris host and the sample repository (README "Install"), then runs the tests, under Xvfb when
# there is no display and Xvfb is installed. Arguments go to the test run (e.g. -Dtest=...).
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q package -DskipTests
bash stubs/solaris/install.sh --reset
bash stubs/make-repository.sh
# SMPatchUpdateTest mails the install status to smpatchtest@localhost. The mailx stand-in writes
# any user's /var/mail/<user>; Debian's mailx hands the mail to the host's mail system (exim4),
# which delivers only to a user of the host, in /var/mail/<user>, from the user's home directory.
id smpatchtest >/dev/null 2>&1 || useradd --create-home smpatchtest

# The GUI tests need a display.
if [ -z "${DISPLAY:-}" ] && command -v Xvfb >/dev/null; then
    Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 &
    XVFB_PID=$!
    trap 'kill $XVFB_PID 2>/dev/null' EXIT
    export DISPLAY=:99
    for i in $(seq 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
fi

mvn -B package "$@"
