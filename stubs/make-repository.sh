#!/bin/bash
# Makes the sample patch repository that a "file:" patch source (FileSystemPatchServiceProvider)
# reads, for the sample host of stubs/solaris (SPARC, SunOS 5.10), plus the stand-in signing
# key, trust keystore and certificate revocation list:
#   OUT/<id>.jar                 patch jars: <id>/README.<id> and <id>/<PKG>/pkginfo (as the
#                                patchadd stand-in reads them), signed by the patch-signing key
#   OUT/ReadMe/README.<id>       the patch READMEs
#   OUT/Misc/current.zip         patch database: zip of patchlist.properties (first entry) and the
#                                "~"-delimited patch list that MemoryPatchDBBuilder parses
#   OUT/Misc/detectors.jar       the detector classes of 017_detectors with
#                                com/sun/patchpro/detectors/detector.list, signed
#   OUT/security/cacerts         JKS trust keystore: certificates "patchsigning" and "oldsigning"
#   OUT/security/crl.jar         signed crl.txt: decimal serial numbers of revoked certificates
#                                (the one of "oldsigning")
#   OUT/security/signer.p12      PKCS12 keystore with both private keys (store password "patchpro")
# Usage: stubs/make-repository.sh [OUT]   (default /var/patchrepo; needs the built classes,
# CLASSES=target/classes after "mvn -B package"). The configuration then names:
#   patchpro.patch.source (patchsvr.source.0.url for the patch server) = file:OUT,
#   patchpro.patchset=current, patchpro.detectors.name=detectors, and the download methods "post";
#   patchpro.security.kslocation=OUT/security/cacerts (read without a password),
#   patchpro.security.patch.signingcert.alias=patchsigning,
#   patchpro.security.crl.source.url=file:OUT/security/crl.jar
set -euo pipefail
OUT=${1:-/var/patchrepo}
CLASSES=${CLASSES:-$(cd "$(dirname "$0")/.." && pwd)/target/classes}
PASS=patchpro
[ -d "$CLASSES/com/sun/patchpro/detectors" ] || { echo "no detector classes in $CLASSES: run mvn -B package" >&2; exit 1; }
W=$(mktemp -d); trap 'rm -rf "$W"' EXIT
rm -rf "$OUT/Misc" "$OUT/ReadMe" "$OUT/security" "$OUT"/*.jar
mkdir -p "$OUT/Misc" "$OUT/ReadMe" "$OUT/security" "$W/db" "$W/crl" "$W/det/com/sun/patchpro/detectors"

# Keys: the patch-signing key and a revoked older one; their certificates go to the trust keystore.
SIGNER="$OUT/security/signer.p12"
for alias in patchsigning oldsigning; do
	keytool -genkeypair -alias $alias -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
		-dname "CN=PatchPro sample $alias, O=PatchPro stand-in" -keystore "$SIGNER" -storepass $PASS 2>/dev/null
	keytool -exportcert -alias $alias -keystore "$SIGNER" -storepass $PASS -file "$W/$alias.cer" 2>/dev/null
	keytool -importcert -noprompt -alias $alias -file "$W/$alias.cer" -storetype JKS \
		-keystore "$OUT/security/cacerts" -storepass $PASS 2>/dev/null
done
sign() { jarsigner -keystore "$SIGNER" -storepass $PASS "$1" patchsigning > /dev/null; }

# CRL: serial numbers as BigInteger.toString() gives them, one a line; "#" starts a comment.
cat > "$W/Serial.java" <<'EOF'
public class Serial { public static void main(String[] a) throws Exception {
	System.out.println(((java.security.cert.X509Certificate) java.security.cert.CertificateFactory
		.getInstance("X.509").generateCertificate(new java.io.FileInputStream(a[0]))).getSerialNumber()); } }
EOF
{ echo "# Revoked patch-signing certificates"; java "$W/Serial.java" "$W/oldsigning.cer"; } > "$W/crl/crl.txt"
jar --create --file "$OUT/security/crl.jar" -C "$W/crl" crl.txt && sign "$OUT/security/crl.jar"

# Detectors: the first line of detector.list is the number of detectors, then one class a line.
cp "$CLASSES"/com/sun/patchpro/detectors/*.class "$W/det/com/sun/patchpro/detectors/"
( cd "$W/det" && ls com/sun/patchpro/detectors/*Detector.class | sed 's/\.class$//; s,/,.,g' > "$W/names"
  { wc -l < "$W/names"; cat "$W/names"; } > com/sun/patchpro/detectors/detector.list )
jar --create --file "$OUT/Misc/detectors.jar" -C "$W/det" . && sign "$OUT/Misc/detectors.jar"

# Patches: id~synopsis~requires~obsoletes~obsoleted by~realizations corrected~constraint~properties~packages
# (requires and constraint may be patch-list expressions; an expression holds a "(").
PATCHES='900101-01~SunOS 5.10: Java Web Console 2.2 core patch~~~~Software.WebConsoleInfrastructure-2.2~~~SUNWmcon
900102-03~SunOS 5.10: Java Web Console 2.2 tag library patch~isOsVersion(5.10) && echo 900101-01~~~Software.WebConsoleInfrastructure-2.2~~~SUNWmctag
900150-04~PatchPro 2.3.1: analysis engine patch~~~900201-02~StorEdge.PatchPro-2.3.1~~obsolete~SUNWppro
900201-02~PatchPro 2.3.1: analysis and download patch~119254-50~900150-04~~StorEdge.PatchPro-2.3.1~hasPackage(SUNWppro 2.3.1)~~SUNWppro
119254-50~SunOS 5.10: Install and Patch Utilities Patch~~~~StorEdge.PatchPro-2.3.1~~~SUNWcsu'
ids() { grep -o '[0-9]\{6\}-[0-9]\{2\}' <<< "$1" | tr '\n' ' ' | sed 's/ $//' || true; }
while IFS='~' read -r id syn req obs obsby corr cons props pkgs; do
	# MemoryPatchDB record: 15 fields and an empty 16th, each line ending with the delimiter.
	echo "${id%-*}~${id#*-}~$syn~sparc~SunOS~5.10~$req~$obs~~~$obsby~$corr~$cons~$props~SunPatch~" >> "$W/db/patchlist"
	mkdir -p "$W/p/$id"
	cat > "$W/p/$id/README.$id" <<EOF
Patch-ID# $id
Keywords: sample
Synopsis: $syn
Date: Jun/18/2007

Solaris Release: 10

SunOS Release: 5.10

Relevant Architectures: sparc

Patches accumulated and obsoleted by this patch: $obs

Patches which conflict with this patch: 

Patches required with this patch: $(ids "$req")

Files included with this patch: (none: sample patch of the patch repository stand-in)
EOF
	for pkg in $pkgs; do
		case $pkg in
		SUNWmcon)  name="Sun Java(TM) Web Console 2.2 (Core)"; version="2.2,REV=2004.10.08.04.07";;
		SUNWmctag) name="Sun Java(TM) Web Console 2.2 (Tags & Components)"; version="2.2,REV=2004.10.08.04.07";;
		SUNWppro)  name="PatchPro"; version="2.3.1";;
		SUNWcsu)   name="Core Solaris, (Usr)"; version="11.10.0,REV=2005.01.21.15.53";;
		esac
		mkdir -p "$W/p/$id/$pkg"
		printf 'PKG=%s\nNAME=%s\nARCH=sparc\nVERSION=%s\nCATEGORY=system\nSUNW_PATCHID=%s\nSUNW_OBSOLETES=%s\nSUNW_REQUIRES=%s\nSUNW_INCOMPAT=\n' \
			"$pkg" "$name" "$version" "$id" "$obs" "$(ids "$req")" > "$W/p/$id/$pkg/pkginfo"
	done
	cp "$W/p/$id/README.$id" "$OUT/ReadMe/"
	jar --create --file "$OUT/$id.jar" -C "$W/p" "$id" && sign "$OUT/$id.jar"
done <<< "$PATCHES"

# --- device firmware patches (device stand-in: stubs/devices, DeviceServer) ---
# One patch a device kind, for the devices of the sample host (stubs/devices/sample): fields as
# above plus the patch type (it names the manipulator: SunOS[Rmt<host type>]<type>Manipulator),
# the target architecture, OS and release, and the package with its pkginfo additions. A package
# with files has a pkgmap and the files under <PKG>/root (the pkgadd stand-in installs them);
# images are "KEY=value" text that the device stand-in reads (IMAGE, MODEL, REVISION).
DEVICE_PATCHES='900301-01~StorEdge 6120: Fujitsu MAP3147F disk drive firmware 1601~~~~DiskDrive.Fujitsu.MAP3147F-1.0 DiskDrive.Fujitsu.MAP3147F-99.0~~~FujitsuFirmware~ppc~pSOS~2.5.1~SUNWfj003~1601
900303-01~StorEdge T3: controller firmware 3.1.4 and loop card firmware 5.03~~~~~~~OSImage~ppc~pSOS~2.5.1~SUNWt3fw~3.1.4
900304-01~StorEdge 6920: DSP system firmware 2.1.1~~~~StorageSupport.DSP1000-2.1.0.359~~~OSImage~ppc~vxworks~5.4.1~SUNWdspf1~2.1.1
900305-01~Netgear RP114 firewall firmware 3.26~~~~SPAT.Component.FW-2.3.26~~~NetgearRP114Firmware~sparc~SunOS~5.10~SUNWsespfw~2.0
900306-01~Lantronix SCS400 network terminal concentrator firmware 2.4.1~~~~SPAT.Component.NTC-2.4.0~~~LantronixSCS400Firmware~sparc~SunOS~5.10~SUNWse9ntcu~2.0'
DEVICES=$(cd "$(dirname "$0")/devices" && pwd)
img() { printf 'IMAGE=%s\nMODEL=%s\nREVISION=%s\n' "$@"; }
while IFS='~' read -r id syn req obs obsby corr cons props type arch os rel pkg version; do
	echo "${id%-*}~${id#*-}~$syn~$arch~$os~$rel~$req~$obs~~~$obsby~$corr~$cons~$props~$type~" >> "$W/db/patchlist"
	P="$W/d/$id"; S="/var/sadm/swimages/$id"; mkdir -p "$P/$pkg"
	printf 'Patch-ID# %s\nKeywords: firmware\nSynopsis: %s\nDate: Jun/18/2007\n\nFiles included with this patch: (sample firmware patch of the device stand-in)\n' \
		"$id" "$syn" > "$P/README.$id"
	extra=""; files=""
	case $pkg in
	SUNWfj003)  img disk "MAP3147F SUN146G" 1601 > "$W/fj003.img"
		extra="SUNW_DISKDRIVE_NAME=fj003-1601.img\nSUNW_DISK_MODEL=MAP3147F SUN146G\nSUNW_DISK_VERSION=1601\nSUNW_RID_PROVIDED=DiskDrive.Fujitsu.MAP3147F-2.0"
		files="6120.sh:$DEVICES/upload.sh fj003-1601.img:$W/fj003.img";;
	SUNWt3fw)   img controller "" 0314 > "$W/t3ctr.img"; img level2 "" 0314 > "$W/t3l2.img"; img loopcard "" 5.03 > "$W/t3lpc.img"
		extra="SUNW_CONTROLLER_NAME=nb314.bin\nSUNW_LEVEL2_NAME=nb314.l2\nSUNW_LOOPCARD_NAME=lpc_0503.bin"
		files="t3.sh:$DEVICES/upload.sh nb314.bin:$W/t3ctr.img nb314.l2:$W/t3l2.img lpc_0503.bin:$W/t3lpc.img";;
	SUNWdspf1)  img dsp "" D02.01.01.0023 > "$W/dsp.img"
		extra="SUNW_DSPIMAGE1_NAME=psx211.img"
		files="dsp.sh:$DEVICES/upload.sh psx211.img:$W/dsp.img";;
	SUNWsespfw) img rp114 "" 3.26 > "$P/rp114-3.26.img";;
	SUNWse9ntcu) img scs400 "" 2.4.1 > "$P/scs400-2.4.1.img";;
	esac
	printf 'PKG=%s\nNAME=%s firmware\nARCH=%s\nVERSION=%s\nCATEGORY=system\nSUNW_PATCHID=%s\nSUNW_OBSOLETES=\nSUNW_REQUIRES=\nSUNW_INCOMPAT=\n' \
		"$pkg" "$pkg" "$arch" "$version" "$id" > "$P/$pkg/pkginfo"
	[ -z "$extra" ] || printf "$extra\n" >> "$P/$pkg/pkginfo"
	if [ -n "$files" ]; then
		echo ": 1 1" > "$P/$pkg/pkgmap"; echo "1 d none $S 0755 root sys" >> "$P/$pkg/pkgmap"
		mkdir -p "$P/$pkg/root$S"
		for f in $files; do
			cp "${f#*:}" "$P/$pkg/root$S/${f%%:*}"
			echo "1 f none $S/${f%%:*} $(case $f in *.sh:*) echo 0755;; *) echo 0644;; esac) root sys" >> "$P/$pkg/pkgmap"
		done
	fi
	cp "$P/README.$id" "$OUT/ReadMe/"
	jar --create --file "$OUT/$id.jar" -C "$W/d" "$id" && sign "$OUT/$id.jar"
done <<< "$DEVICE_PATCHES"
# --- end device firmware patches ---

# Patch database: patchlist.properties must be the first entry of the zip, the list the second.
printf 'list.version=1.0\npatch.count=%s\npatch.delimiter=~\npatchlist.name=current\n' \
	"$(wc -l < "$W/db/patchlist")" > "$W/db/patchlist.properties"
jar --create --no-manifest --file "$OUT/Misc/current.zip" -C "$W/db" patchlist.properties -C "$W/db" patchlist
# Documents that "pprosvc -g category/<name>" and "-g collection/<name>" print ("default" when no
# name is given): the patches of the repository, one "<id> <synopsis>" a line.
rm -rf "$OUT/category" "$OUT/collection"; mkdir -p "$OUT/category" "$OUT/collection"
{ echo "Category default: all patches of the sample repository"; cut -d'~' -f1,2 <<< "$PATCHES" | tr '~' ' '; } > "$OUT/category/default"
{ echo "Collection default: the patches of the sample repository"; cut -d'~' -f1,2 <<< "$PATCHES" | tr '~' ' '; } > "$OUT/collection/default"
echo "Patch repository made in $OUT"
