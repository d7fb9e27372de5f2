#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
target/aar, puts their classes into target/classes, adjusts their resources for Debian's aapt
(aapt1, API 29) and compiles them with the app's into target/delta.apk and the libraries'
R classes. The app's own R.java is checked in, so aapt writes none for dev.dorvivik.delta."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
packages, res_dirs, macros, libs = [], [], {}, []
for aar in sorted(glob.glob(T + "/aar/*.aar")):
    lib = aar[:-4]
    zipfile.ZipFile(aar).extractall(lib)
    for jar in glob.glob(lib + "/classes.jar") + glob.glob(lib + "/libs/*.jar"):
        zipfile.ZipFile(jar).extractall(T + "/classes")
    r_txt = lib + "/R.txt"
    if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
        packages.append(re.search(r'package="([^"]+)"', open(lib + "/AndroidManifest.xml").read())[1])
    if os.path.isdir(lib + "/res"):
        libs.append(lib)

# Folders for API 30 and up use attributes and colours that the API 29 framework lacks.
def newer(folder):
    return any(int(v) >= 30 for v in re.findall(r"-v(\d+)$", folder))

texts = {}
for lib in libs:
    out = T + "/res/" + os.path.basename(lib)
    shutil.rmtree(out, ignore_errors=True)
    for path in glob.glob(lib + "/res/*/*"):
        folder = os.path.basename(os.path.dirname(path))
        if newer(folder):
            continue
        dest = os.path.join(out, folder, os.path.basename(path))
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        if path.endswith(".xml"):
            text = open(path, encoding="utf-8").read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value.strip()
            texts[dest] = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        else:
            shutil.copy(path, dest)
    ids = set()
    for text in [t for d, t in texts.items() if d.startswith(out + "/layout")]:
        ids.update(re.findall(r'@\+id/(\w+)', text))
    os.makedirs(out + "/values", exist_ok=True)
    texts[out + "/values/layout_ids.xml"] = "<resources>%s</resources>" % "".join(
        '<item type="id" name="%s"/>' % i for i in sorted(ids))
    res_dirs.append(out)

for dest, text in texts.items():
    text = re.sub(r'@macro/(\w+)', lambda m: macros[m[1]], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    open(dest, "w", encoding="utf-8").write(text)

os.makedirs(T + "/generated-sources/r", exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", T + "/generated-sources/r",
        "--custom-package", packages[0], "--extra-packages", ":".join(packages[1:]),
        "-F", T + "/delta.apk"]
subprocess.run(cmd, check=True)
