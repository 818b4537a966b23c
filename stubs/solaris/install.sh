#!/bin/sh
# Installs the Solaris command stand-ins of stubs/solaris/ at the paths the code runs and lays
# out the sample host (a SPARC Solaris 10 host: packages under /var/sadm/pkg, patches applied
# with the patchadd stand-in from sample/patches).
# Every executable file in bin/ goes to the path that TARGETS below gives for its name (a name
# without a line there is skipped with a warning). A file already at a target path is replaced
# only if this script put it there (listed in /usr/lib/solaris-stubs/installed): a Debian
# command is never replaced. Run as root; running it again keeps the host's state,
# "install.sh --reset" lays the sample host out afresh.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
TARGETS='
showrev            /usr/bin/showrev
pkginfo            /usr/bin/pkginfo
pkgparam           /usr/bin/pkgparam
pkgadd             /usr/sbin/pkgadd
pkgrm              /usr/sbin/pkgrm
patchadd           /usr/sbin/patchadd
patchrm            /usr/sbin/patchrm
prtconf            /usr/sbin/prtconf
zonename           /usr/bin/zonename
mailx              /usr/bin/mailx
ccr                /usr/lib/cc-ccr/bin/ccr
swupnot            /usr/bin/swupnot
changeAutoAnalysis /usr/lib/patch/changeAutoAnalysis
'
SAMPLE_PATCHES="118918-24 118833-36 119254-50 120900-04 120719-02"

# The shared Python part of the package and patch commands.
mkdir -p /usr/lib/solaris-stubs
cp "$HERE/lib/sadm.py" /usr/lib/solaris-stubs/sadm.py
MANIFEST=/usr/lib/solaris-stubs/installed
touch "$MANIFEST"

for file in "$HERE"/bin/*; do
	[ -f "$file" ] && [ -x "$file" ] || continue
	name=$(basename "$file")
	target=$(echo "$TARGETS" | awk -v n="$name" '$1 == n { print $2 }')
	if [ -z "$target" ]; then
		echo "install.sh: no target path for bin/$name in TARGETS; skipped" >&2
	elif { [ -e "$target" ] || [ -L "$target" ]; } && { [ -L "$target" ] || ! grep -qx "$target" "$MANIFEST"; }; then
		echo "install.sh: $target exists and is not a stand-in; left as it is" >&2
	else
		mkdir -p "$(dirname "$target")"
		cp "$file" "$target.new" && chmod 755 "$target.new" && mv -f "$target.new" "$target"
		grep -qx "$target" "$MANIFEST" || echo "$target" >> "$MANIFEST"
	fi
done
# Solaris runs scripts with /sbin/sh, which Debian (where /sbin is /usr/sbin) has not.
[ -e /usr/sbin/sh ] || ln -s /bin/sh /usr/sbin/sh

# The sample host.
if [ "$1" = "--reset" ] || [ ! -d /var/sadm/pkg ]; then
	rm -rf /var/sadm/pkg /var/sadm/patch
	# No install history either (patchpro.keep.history.directory of etc/patchpro.conf).
	rm -rf /var/sadm/spool/patchpro/history
	mkdir -p /var/sadm/pkg /var/sadm/patch /var/sadm/install /var/sadm/spool /var/spool/pkg
	cp -R "$HERE"/sample/pkg/. /var/sadm/pkg/
	: > /var/sadm/install/contents
	/usr/sbin/patchadd -M "$HERE/sample/patches" $SAMPLE_PATCHES > /dev/null
fi

# The PatchPro configuration (etc/patchpro.conf of the project), which the code reads first from
# /etc/opt/SUNWppro/etc; /etc/patch/patch.conf (InstallationParameters) names the same file.
if [ "$1" = "--reset" ] || [ ! -f /etc/opt/SUNWppro/etc/patchpro.conf ]; then
	mkdir -p /etc/opt/SUNWppro/etc /etc/patch
	cp "$HERE/../../etc/patchpro.conf" /etc/opt/SUNWppro/etc/patchpro.conf
fi
[ -e /etc/patch/patch.conf ] || [ -L /etc/patch/patch.conf ] || ln -s /etc/opt/SUNWppro/etc/patchpro.conf /etc/patch/patch.conf

# Commands the code runs that Debian packages provide.
for cmd in /usr/bin/crontab /usr/bin/telnet ksh; do
	command -v "$cmd" > /dev/null || echo "install.sh: $cmd is missing (Debian packages cron, telnet, ksh)" >&2
done

# Not a stand-in: the product's schedule script (src/main/scripts), which pprosetup runs from
# /usr/lib/patch (patchpro.command.schedule.script) to add and remove its crontab entries.
install -D -m 755 "$HERE/../../src/main/scripts/pproschedule" /usr/lib/patch/pproschedule
# Not a stand-in either: PatchPro itself as installed on the host (mvn package builds it), its
# commands in /usr/sbin and the help set and images the GUI opens from /opt/SUNWppro.
if [ -f "$HERE/../../target/patchpro.jar" ]; then
	mkdir -p /opt/SUNWppro/lib/lib /opt/SUNWppro/images
	rm -f /opt/SUNWppro/lib/lib/*.jar
	cp "$HERE/../../target/patchpro.jar" /opt/SUNWppro/lib/
	cp "$HERE"/../../target/lib/*.jar /opt/SUNWppro/lib/lib/
	cp -R "$HERE/../../src/main/resources/lib/locale" /opt/SUNWppro/lib/
	cp "$HERE"/../../src/main/resources/images/* /opt/SUNWppro/images/
	for cmd in smpatch pprosvc pprosetup; do
		install -m 755 "$HERE/../../src/main/scripts/patchpro" /usr/sbin/$cmd
	done
fi
# --- patch server (added for PatchProServerServlet; hosted by Jetty) ---
# Not a stand-in: the patch server web application in /var/patchsvr/solaris, the folder whose
# WEB-INF/web.xml PatchServerSetup edits: the shipped web.xml (src/main/webapp; kept unless
# --reset, as PatchServerSetup changes it), patchpro.jar and its libraries in WEB-INF/lib (less
# the servlet API, which Jetty provides), the web-app 2.3 DTD at the path that web.xml names
# (XmlProcessor parses it validating), taken from the servlet API jar, and jetty-runner as
# /opt/SUNWppro/lib/jetty-runner.jar (mvn package copies it to target/jetty).
if [ -f "$HERE/../../target/patchpro.jar" ]; then
	if [ "$1" = "--reset" ] || [ ! -f /var/patchsvr/solaris/WEB-INF/web.xml ]; then
		install -D -m 644 "$HERE/../../src/main/webapp/WEB-INF/web.xml" /var/patchsvr/solaris/WEB-INF/web.xml
	fi
	mkdir -p /var/patchsvr/solaris/WEB-INF/lib /usr/sadm/lib/patch/dtd
	rm -f /var/patchsvr/solaris/WEB-INF/lib/*.jar
	cp "$HERE/../../target/patchpro.jar" /var/patchsvr/solaris/WEB-INF/lib/
	for jar in "$HERE"/../../target/lib/*.jar; do
		case "$jar" in
		*/servlet-api-*.jar) python3 -c 'import sys, zipfile; sys.stdout.buffer.write(zipfile.ZipFile(sys.argv[1]).read("javax/servlet/resources/web-app_2_3.dtd"))' "$jar" > /usr/sadm/lib/patch/dtd/web-app_2_3.dtd ;;
		*) cp "$jar" /var/patchsvr/solaris/WEB-INF/lib/ ;;
		esac
	done
	[ ! -f "$HERE/../../target/jetty/jetty-runner.jar" ] || cp "$HERE/../../target/jetty/jetty-runner.jar" /opt/SUNWppro/lib/
fi
# The system's asset id in the client configuration registry (read by the ccr stand-in), which
# the downloader signs and sends with every request to a patch server.
if [ "$1" = "--reset" ] || [ ! -f /var/cc-ccr/ccr.properties ]; then
	mkdir -p /var/cc-ccr
	echo "cns.assetid=sample-sparc-host-0001" > /var/cc-ccr/ccr.properties
fi
# --- end patch server ---
# --- devices (device stand-in: stubs/devices) ---
# The storage devices of the sample host, served by the device stand-in (devices.DeviceServer,
# started apart: see README) on 127.0.0.2-6: their state, the StorADE inventory command that
# lists them (patchpro.storade.command.get.inventory), the array passwords the installers read
# (/opt/SUNWppro/lib/.<address>pw, /etc/patch/.<address>pw for the T3), and on the host the
# packages of the device support and firmware, patch 119480-01 (6120 disk firmware support) and
# the firewall and terminal concentrator support: personality files, images, update tool.
DEV="$HERE/../devices"
install -D -m 755 "$DEV/storade-inventory" /usr/lib/solaris-stubs/storade-inventory
if [ "$1" = "--reset" ] || [ ! -f /var/opt/SUNWstade/DATA/devices.properties ]; then
	rm -rf /var/opt/SUNWstade/DATA
	install -D -m 644 "$DEV/sample/devices.properties" /var/opt/SUNWstade/DATA/devices.properties
fi
if [ "$1" = "--reset" ] || [ ! -d /var/sadm/pkg/SUNWse6120 ]; then
	cp -R "$DEV"/sample/pkg/. /var/sadm/pkg/
	/usr/sbin/patchadd -M "$DEV/sample/patches" 119480-01 > /dev/null
	cp -R "$DEV"/sample/root/opt/. /opt/
	for dir in SUNWsespfw SUNWse9ntcu; do install -D -m 755 "$DEV/fwupdate" /opt/$dir/bin/fwupdate; done
	mkdir -p /opt/SUNWppro/lib
	for id in $(sed -n 's/^devices=//p' "$DEV/sample/devices.properties"); do
		addr=$(sed -n "s/^$id\\.ip=//p" "$DEV/sample/devices.properties")
		sed -n "s/^$id\\.password=//p" "$DEV/sample/devices.properties" > /opt/SUNWppro/lib/.${addr}pw
		cp /opt/SUNWppro/lib/.${addr}pw /etc/patch/.${addr}pw
	done
fi
# --- end devices ---
exit 0
