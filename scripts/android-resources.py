#!/usr/bin/env python3
"""Puts the Android libraries (AARs) on the build's classpath and compiles the resources with aapt.

Maven resolves AARs but never puts them on a classpath: each one's classes.jar (and libs/*.jar) is
unpacked into target/classes (test-only ones into target/test-classes). aapt then compiles
src/main/res with every AAR's res into the resource apk that Robolectric reads, pinning each shipped
resource to the id that the committed R.java gives it, and writes the libraries' R classes.
Usage: android-resources.py <build dir> (run from the project root).
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "tv.talratec.app"
build = os.path.abspath(sys.argv[1])
out = os.path.join(build, "android")
aars_dir, gen, gen_res = (os.path.join(out, d) for d in ("aars", "gen", "gen-res"))
for d in (aars_dir, gen, gen_res):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def classpath(name):
    with open(os.path.join(out, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.startswith("META-INF/") and not n.endswith("/"):
                z.extract(n, dest)


# 1. Unpack every AAR; its classes go to the main or the test output folder.
main_cp = classpath("main-classpath.txt")
res_dirs, packages = [], []
for aar in [p for p in classpath("test-classpath.txt") if p.endswith(".aar")]:
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(aars_dir, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    classes = os.path.join(build, "classes" if aar in main_cp else "test-classes")
    jars = [os.path.join(dest, "classes.jar")]
    if os.path.isdir(os.path.join(dest, "libs")):
        jars += [os.path.join(dest, "libs", j) for j in os.listdir(os.path.join(dest, "libs")) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            unpack_jar(jar, classes)
    res = os.path.join(dest, "res")
    if aar in main_cp and os.path.isdir(res) and os.listdir(res):
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        for root, _, files in os.walk(res):
            for f in files:
                if os.path.basename(root).startswith("values") and f.endswith(".xml"):
                    p = os.path.join(root, f)
                    text = open(p, encoding="utf-8").read()
                    fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                    if fixed != text:
                        open(p, "w", encoding="utf-8").write(fixed)
        res_dirs.append(res)
        rtxt = os.path.join(dest, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            m = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read())
            packages.append(m.group(1))

# 2. androidx.core uses android:attr/lStar (API 31), absent from Debian's API 29 framework-res.
lstar = os.path.join(out, "lstar")
os.makedirs(os.path.join(lstar, "res", "values"), exist_ok=True)
with open(os.path.join(lstar, "AndroidManifest.xml"), "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
with open(os.path.join(lstar, "res", "values", "attrs.xml"), "w") as f:
    f.write('<resources><attr name="lStar" format="float"/>'
            '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
subprocess.check_call(["aapt", "package", "-f", "-x", "-M", os.path.join(lstar, "AndroidManifest.xml"),
                       "-S", os.path.join(lstar, "res"), "-F", os.path.join(out, "lstar.apk")])

# 3. Pin every resource the app ships to the id that the committed R.java gives it.
r_java = open("src/main/java/tv/talratec/app/R.java", encoding="utf-8").read()
committed = {}
for block in r_java.split(" class ")[1:]:
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-fA-F]+);", block):
        committed[(block.split()[0], name)] = value

shipped = {}  # (type, R name) -> name as written in the resources
for root, _, files in os.walk("src/main/res"):
    folder = os.path.basename(root).split("-")[0]
    for f in files:
        path = os.path.join(root, f)
        if folder == "values":
            for kind, name in re.findall(r'<(color|dimen|string|style|item type="id")[^>]*?name="([^"]+)"',
                                         open(path, encoding="utf-8").read()):
                kind = "id" if kind.startswith("item") else kind
                shipped[(kind, name.replace(".", "_"))] = name
        elif folder in ("drawable", "layout", "mipmap", "xml"):
            name = f.split(".")[0]
            shipped[(folder, name)] = name
            if folder == "layout":
                for i in re.findall(r'"@\+id/(\w+)"', open(path, encoding="utf-8").read()):
                    shipped[("id", i)] = i
os.makedirs(os.path.join(gen_res, "values"))
with open(os.path.join(gen_res, "values", "public.xml"), "w") as f:
    f.write("<resources>\n")
    for (kind, rname), name in sorted(shipped.items()):
        if (kind, rname) in committed:
            if kind == "id":
                f.write(f'  <item type="id" name="{name}"/>\n')
            f.write(f'  <public type="{kind}" name="{name}" id="{committed[(kind, rname)]}"/>\n')
    f.write("</resources>\n")

# 4. Compile the resources; keep the libraries' R classes, check and drop the app's own.
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "--non-constant-id",
       "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-I", os.path.join(out, "lstar.apk"),
       "-S", gen_res, "-S", "src/main/res"]
for r in res_dirs:
    cmd += ["-S", r]
if os.path.isdir("src/main/assets"):
    cmd += ["-A", "src/main/assets"]
cmd += ["-J", gen, "--extra-packages", ":".join(sorted(set(packages) - {PACKAGE})),
        "-F", os.path.join(build, "resources.ap_")]
run = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
# The lStar stand-in package makes aapt warn on each use of that attribute: leave those lines out.
sys.stderr.write("".join(l for l in run.stderr.splitlines(True) if "0x01010647" not in l))
if run.returncode:
    sys.exit(run.returncode)
app_r = os.path.join(gen, *PACKAGE.split("."), "R.java")
generated = {}
for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", open(app_r).read(), re.S):
    for name, value in re.findall(r"int (\w+)=(0x[0-9a-fA-F]+);", block.group(2)):
        generated[(block.group(1), name)] = value
wrong = [f"R.{k}.{n}: {generated[(k, n)]} != {v}" for (k, n), v in committed.items()
         if (k, n) in generated and generated[(k, n)].lower() != v.lower()]
os.remove(app_r)
if wrong:
    sys.exit("aapt's ids differ from the committed R.java:\n" + "\n".join(wrong))

# 5. Tell Robolectric where the manifest and the resource apk are.
test_cfg = os.path.join(build, "test-classes", "com", "android", "tools")
os.makedirs(test_cfg, exist_ok=True)
with open(os.path.join(test_cfg, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
            f"android_resource_apk={os.path.join(build, 'resources.ap_')}\n"
            f"android_custom_package={PACKAGE}\n")
