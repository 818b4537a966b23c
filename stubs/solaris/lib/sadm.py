# Shared part of the Solaris package and patch stand-ins (showrev, pkginfo, pkgparam, pkgadd,
# pkgrm, patchadd, patchrm): reads and writes the Solaris package database under /var/sadm.
# An installed package instance is /var/sadm/pkg/<PKGINST>/pkginfo (KEY=value lines); a patch
# applied to it is named in that file's PATCHLIST and described by its
# PATCH_INFO_<id>=Installed: <date> From: <host> Obsoletes: ... Requires: ... Incompatibles: ...
# line, as on Solaris. A package that is itself a patch carries SUNW_PATCHID.
import os
import re
import time

PKGDIR = "/var/sadm/pkg"
PATCHDIR = "/var/sadm/patch"
CONTENTS = "/var/sadm/install/contents"
PATCH_ID = re.compile(r"^\d{6}-\d{2}$")
INFO = re.compile(r"Obsoletes:(.*?)Requires:(.*?)Incompatibles:(.*)$")


def read_pkginfo(path):
    """The KEY=value pairs of a pkginfo file, in order, without quotes around the values."""
    pairs = []
    with open(path) as f:
        for line in f:
            line = line.rstrip("\n")
            if line.startswith("#") or "=" not in line:
                continue
            key, value = line.split("=", 1)
            value = value.strip()
            if len(value) >= 2 and value[0] == value[-1] and value[0] in "'\"":
                value = value[1:-1]
            pairs.append((key.strip(), value))
    return pairs


def write_pkginfo(path, pairs):
    with open(path + ".new", "w") as f:
        for key, value in pairs:
            f.write("%s=%s\n" % (key, value))
    os.replace(path + ".new", path)


def get(pairs, key, default=""):
    for k, v in pairs:
        if k == key:
            return v
    return default


def instances(root=PKGDIR):
    """[(pkginst, pairs)] of the packages under root, sorted by instance name."""
    found = []
    if os.path.isdir(root):
        for inst in sorted(os.listdir(root)):
            path = os.path.join(root, inst, "pkginfo")
            if os.path.isfile(path):
                found.append((inst, read_pkginfo(path)))
    return found


def ids(text):
    """Patch IDs in a blank- or comma-separated list."""
    return [t for t in re.split(r"[\s,]+", text) if t]


def patches():
    """{id: {"obsoletes": [...], "requires": [...], "incompat": [...], "packages": [...]}} of the
    patches applied to the installed packages, as showrev -p reports them."""
    found = {}
    for inst, pairs in instances():
        for pid in ids(get(pairs, "PATCHLIST")):
            m = INFO.search(get(pairs, "PATCH_INFO_" + pid))
            entry = found.setdefault(pid, {"obsoletes": ids(m.group(1)) if m else [],
                                           "requires": ids(m.group(2)) if m else [],
                                           "incompat": ids(m.group(3)) if m else [],
                                           "packages": []})
            entry["packages"].append(inst)
        pid = get(pairs, "SUNW_PATCHID")
        if pid and pid not in found:
            # A package added with pkgadd that is itself a patch (a direct instance patch).
            found[pid] = {"obsoletes": ids(get(pairs, "SUNW_OBSOLETES")),
                          "requires": ids(get(pairs, "SUNW_REQUIRES")),
                          "incompat": ids(get(pairs, "SUNW_INCOMPAT")),
                          "packages": [inst], "direct": True}
    return found


def split_id(pid):
    return pid[:6], int(pid[7:9]) if PATCH_ID.match(pid) else 0


def satisfied(required, applied):
    """True when the patch ID required, or a later revision of it, is applied or is obsoleted by
    an applied patch."""
    base, rev = split_id(required)
    for pid, entry in applied.items():
        for have in [pid] + entry["obsoletes"]:
            if split_id(have)[0] == base and split_id(have)[1] >= rev:
                return True
    return False


def touch_contents():
    """Marks a change of the package database, as on Solaris every pkgadd, pkgrm, patchadd and
    patchrm rewrites /var/sadm/install/contents."""
    os.makedirs(os.path.dirname(CONTENTS), exist_ok=True)
    with open(CONTENTS, "a"):
        pass
    os.utime(CONTENTS)


def now():
    return time.strftime("%a %b %d %H:%M:%S %Z %Y")
