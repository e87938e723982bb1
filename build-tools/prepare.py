#!/usr/bin/env python3
"""Android preparation step, run by exec-maven-plugin in generate-sources.

Usage: prepare.py <project dir> <target dir>

- installs aapt and android-framework-res with apt-get when missing;
- unpacks classes.jar (and libs/*.jar) of each AAR that maven-dependency-plugin copied to
  target/aars/main into target/classes, and of each in target/aars/test into target/test-classes;
- unpacks the AARs' res, assets and manifests, mends what aapt v1 cannot read;
- merges src/main/AndroidManifest.xml with the AARs' manifests into target/android/AndroidManifest.xml;
- runs aapt: R sources into target/generated-sources/r, resources into target/android/resources.ap_;
- writes com/android/tools/test_config.properties for Robolectric under
  target/generated-test-resources/config.
Nothing is written under src/.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = "com.talrevik.mygpsaddressbook"
# packages the sources take R from besides the app's own (import app.R; a bare R in app.util)
SOURCE_R_PACKAGES = ["app", "app.util"]
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
A = "{%s}" % ANDROID
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def ensure_tools():
    missing = [p for p, f in (("aapt", "/usr/bin/aapt"), ("android-framework-res", FRAMEWORK_RES))
               if not os.path.exists(f)]
    if missing:
        print("prepare: installing " + " ".join(missing), flush=True)
        env = dict(os.environ, DEBIAN_FRONTEND="noninteractive")
        subprocess.check_call(["apt-get", "update", "-q"], env=env)
        subprocess.check_call(["apt-get", "install", "-y", "-q"] + missing, env=env)


def aar_name(path):
    return os.path.splitext(os.path.basename(path))[0]


def list_aars(folder):
    if not os.path.isdir(folder):
        return []
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith(".aar"))


def unpack_classes(aars, out_dir, record):
    """Unpacks the AARs' jars into out_dir; deletes what the previous run wrote there first."""
    stamp = "# " + " ".join(os.path.basename(a) for a in aars)
    if os.path.exists(record):
        lines = open(record).read().splitlines()
        if lines and lines[0] == stamp and all(os.path.isfile(os.path.join(out_dir, r)) for r in lines[1:]):
            return  # same AARs, still unpacked
        for rel in lines[1:]:
            p = os.path.join(out_dir, rel)
            if os.path.isfile(p):
                os.remove(p)
    written = set()
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        for name in jar.namelist():
                            if name.endswith("/") or name == "META-INF/MANIFEST.MF":
                                continue
                            dest = os.path.join(out_dir, name)
                            os.makedirs(os.path.dirname(dest), exist_ok=True)
                            with jar.open(name) as src, open(dest, "wb") as dst:
                                shutil.copyfileobj(src, dst)
                            written.add(name)
    os.makedirs(os.path.dirname(record), exist_ok=True)
    with open(record, "w") as f:
        f.write("\n".join([stamp] + sorted(written)))


def mend_values(text):
    # aapt v1 reads no <id name="x"/> in values
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # nor a format on an android: attribute inside declare-styleable
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    return text


def unpack_aar_files(aar, dest):
    """Unpacks res/, assets/ and AndroidManifest.xml of one AAR into dest."""
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.endswith("/") or not (entry.startswith("res/") or entry.startswith("assets/")
                                           or entry == "AndroidManifest.xml"):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(entry)
            if entry.startswith("res/values") and entry.endswith(".xml"):
                data = mend_values(data.decode("utf-8")).encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)


def layout_ids(res_dirs):
    ids = set()
    for res in res_dirs:
        for sub in os.listdir(res):
            if not sub.startswith("layout"):
                continue
            for f in os.listdir(os.path.join(res, sub)):
                if f.endswith(".xml"):
                    ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", open(os.path.join(res, sub, f), encoding="utf-8").read()))
    return ids


def expand(name, package):
    if name.startswith("."):
        return package + name
    if "." not in name:
        return package + "." + name
    return name


def clean_element(el, package, app_id):
    """Drops tools: attributes, replaces ${applicationId}, expands relative class names."""
    for key in list(el.attrib):
        if key.startswith("{%s}" % TOOLS):
            del el.attrib[key]
            continue
        el.attrib[key] = el.attrib[key].replace("${applicationId}", app_id)
    if el.tag in ("activity", "activity-alias", "service", "receiver", "provider", "application") \
            and A + "name" in el.attrib:
        el.attrib[A + "name"] = expand(el.attrib[A + "name"], package)
    for child in el:
        clean_element(child, package, app_id)


def merge_children(target, source):
    """Adds source's children to target; a child with the same tag and android:name is merged in."""
    for child in source:
        name = child.get(A + "name")
        same = None
        if name is not None:
            for existing in target:
                if existing.tag == child.tag and existing.get(A + "name") == name:
                    same = existing
                    break
        if same is None:
            target.append(child)
        elif child.tag in ("activity", "service", "receiver", "provider"):
            merge_children(same, child)


def merge_manifest(app_manifest, aar_manifests, out):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    package = root.get("package")
    clean_element(root, package, package)
    app = root.find("application")
    for path in aar_manifests:
        lib = ET.parse(path).getroot()
        lib_package = lib.get("package")
        clean_element(lib, lib_package, package)
        for child in lib:
            if child.tag in ("uses-sdk",):
                continue
            if child.tag == "application":
                merge_children(app, child)
            elif child.tag == "queries":
                queries = root.find("queries")
                if queries is None:
                    queries = ET.Element("queries")
                    root.insert(list(root).index(app), queries)
                queries.extend(list(child))
            else:
                name = child.get(A + "name")
                if name is None or not any(e.tag == child.tag and e.get(A + "name") == name for e in root):
                    root.insert(list(root).index(app), child)
    os.makedirs(os.path.dirname(out), exist_ok=True)
    tree.write(out, encoding="utf-8", xml_declaration=True)


def sync(src, dst):
    """Makes dst hold the files of src, rewriting only those that differ."""
    fresh = set()
    for folder, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(folder, f), src)
            fresh.add(rel)
            data = open(os.path.join(src, rel), "rb").read()
            out = os.path.join(dst, rel)
            if not os.path.exists(out) or open(out, "rb").read() != data:
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as o:
                    o.write(data)
    for folder, _, files in os.walk(dst):
        for f in files:
            if os.path.relpath(os.path.join(folder, f), dst) not in fresh:
                os.remove(os.path.join(folder, f))


def main():
    project, target = sys.argv[1], sys.argv[2]
    ensure_tools()
    aars_main = list_aars(os.path.join(target, "aars", "main"))
    aars_test = list_aars(os.path.join(target, "aars", "test"))
    android = os.path.join(target, "android")
    unpack_classes(aars_main, os.path.join(target, "classes"), os.path.join(android, "unpacked-main.txt"))
    unpack_classes(aars_test, os.path.join(target, "test-classes"), os.path.join(android, "unpacked-test.txt"))

    libs = os.path.join(android, "libs")
    shutil.rmtree(libs, ignore_errors=True)
    res_dirs, manifests, packages = [], [], []
    assets = os.path.join(android, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    app_assets = os.path.join(project, "src", "main", "assets")
    if os.path.isdir(app_assets):
        shutil.copytree(app_assets, assets, dirs_exist_ok=True)
    for aar in aars_main:
        dest = os.path.join(libs, aar_name(aar))
        unpack_aar_files(aar, dest)
        manifest = os.path.join(dest, "AndroidManifest.xml")
        if os.path.exists(manifest):
            manifests.append(manifest)
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and any(os.scandir(res)):
            res_dirs.append(res)
            packages.append(ET.parse(manifest).getroot().get("package"))
        if os.path.isdir(os.path.join(dest, "assets")):
            shutil.copytree(os.path.join(dest, "assets"), assets, dirs_exist_ok=True)

    app_res = os.path.join(project, "src", "main", "res")
    all_res = ([app_res] if os.path.isdir(app_res) else []) + res_dirs
    # forward @id/ references inside one layout need the ids declared up front
    ids_res = os.path.join(android, "ids-res")
    shutil.rmtree(ids_res, ignore_errors=True)
    os.makedirs(os.path.join(ids_res, "values"))
    with open(os.path.join(ids_res, "values", "ids.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(layout_ids(all_res)):
            f.write('  <item type="id" name="%s"/>\n' % i)
        f.write("</resources>\n")

    merged = os.path.join(android, "AndroidManifest.xml")
    merge_manifest(os.path.join(project, "src", "main", "AndroidManifest.xml"), manifests, merged)

    r_dir = os.path.join(target, "generated-sources", "r")
    r_new = os.path.join(android, "r-new")
    shutil.rmtree(r_new, ignore_errors=True)
    os.makedirs(r_new)
    ap = os.path.join(android, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "--no-version-vectors",
           "-M", merged, "-I", FRAMEWORK_RES, "-A", assets, "-F", ap, "-J", r_new]
    for res in all_res + [ids_res]:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)) + SOURCE_R_PACKAGES)]
    subprocess.check_call(cmd)
    sync(r_new, r_dir)  # R sources that did not change keep their time stamps: no needless recompile

    config = os.path.join(target, "generated-test-resources", "config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % merged)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % ap)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
