#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Puts the classes of every AAR dependency on the class path (compile AARs into the build's classes,
test-only AARs into its test-classes), makes R.java for the app and for each library package
with Debian's aapt, packs the resources and assets into resources.ap_, and tells
Robolectric where the manifest and that apk are.

usage: android_resources.py <basedir> <target> <compile-aars.txt> <test-aars.txt>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

base, target, compile_list, test_list = sys.argv[1:5]


def aars(listing):
    text = open(listing).read().strip() if os.path.exists(listing) else ""
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar_data, zipfile.ZipFile(jar_data) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class"):
                            jar.extract(entry, into)


def aapt1(path, text):
    """aapt v1 can't read some aapt2-era resource forms; rewrite them in the unpacked copy."""
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    if "/values" in path:
        def strip_format(styleable):
            return re.sub(r'<attr (?=[^>]*name="android:)([^>]*?)\s*format="[^"]*"', r"<attr \1", styleable.group(0))
        text = re.sub(r"<declare-styleable.*?</declare-styleable>", strip_format, text, flags=re.S)
    else:
        text = re.sub(r'"@id/', '"@+id/', text)
    return text


def unpack_res(aar, into):
    """Returns the library's package when it has resources, else None."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        for name in names:
            out = os.path.join(into, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(name)
            if name.endswith(".xml"):
                data = aapt1(name, data.decode("utf-8")).encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
        return package


compile_aars = aars(compile_list)
test_aars = [a for a in aars(test_list) if a not in compile_aars]

res_dirs, packages = [], []
shutil.rmtree(os.path.join(target, "aar-res"), ignore_errors=True)
for aar in compile_aars:
    unpack_classes(aar, os.path.join(target, "classes"))
    into = os.path.join(target, "aar-res", os.path.basename(aar)[:-4])
    package = unpack_res(aar, into)
    if package:
        res_dirs.append(os.path.join(into, "res"))
        if package not in packages:
            packages.append(package)
for aar in test_aars:
    unpack_classes(aar, os.path.join(target, "test-classes"))

generated = os.path.join(target, "generated-sources", "r")
os.makedirs(generated, exist_ok=True)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-I", FRAMEWORK, "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    command += ["-S", d]
command += ["-A", os.path.join(base, "src", "main", "assets"), "-J", generated, "-F", apk,
            "--extra-packages", ":".join(packages)]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalretix\n"
            % (manifest, apk))
