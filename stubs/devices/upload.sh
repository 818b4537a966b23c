#!/bin/sh
# Stand-in for the firmware upload script of a device firmware patch (6120.sh, t3.sh, dsp.sh,
# installed with the patch's package in /var/sadm/swimages/<patch-id>/): puts every other file of
# its directory, the firmware images, on the device by FTP. It reads its answers one a line from
# standard input and echoes each question after reading its answer: the device address, the
# directory for the .netrc file, a confirmation (empty for the address given), the FTP user and
# the FTP password.
DIR=$(cd "$(dirname "$0")" && pwd)
read ARRAY;   echo "Please Enter Patch Location Pathname: $ARRAY"
read HOMEDIR; echo "Enter Your Home Directory Path: $HOMEDIR"
read ANSWER;  [ -z "$ANSWER" ] || ARRAY=$ANSWER
echo "Device to upload to: $ARRAY"
echo "Enter ftp user:"
read FTPUSER
echo "Enter ftp password:"
read FTPPASS
echo "Connecting to $ARRAY ..."
for image in "$DIR"/*; do
	case "$image" in *.sh) continue;; esac
	echo "Uploading $(basename "$image") ..."
	curl -s -S -T "$image" --user "$FTPUSER:$FTPPASS" "ftp://$ARRAY/$(basename "$image")" 2>&1
	case $? in
	0)  ;;
	67) echo "Login incorrect"; echo "Login failed"; exit 1;;
	*)  echo "Upload of $(basename "$image") to $ARRAY did not complete"; exit 1;;
	esac
done
echo "Cleaning Up Temporary Files..."
exit 0
