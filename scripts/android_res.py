#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar (their classes go to target/classes) and links
the app's res with theirs through Debian's aapt into target/resources.apk and the R classes of the
libraries (target/generated-sources/r). The committed R.java stays the app's one R: the build fails
if aapt gives any of its resources another value."""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
aars, classes, gen = (os.path.join(target, d) for d in ("aar", "classes", "generated-sources/r"))
framework = "/usr/share/android-framework-res/framework-res.apk"
os.makedirs(classes, exist_ok=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)

res_dirs, packages = [], []
for name in sorted(os.listdir(aars) if os.path.isdir(aars) else []):
    if not name.endswith(".aar"):
        continue
    out = os.path.join(aars, name[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(os.path.join(aars, name)) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
    for jar in filter(os.path.isfile, jars):
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes, [m for m in z.namelist() if not m.startswith("META-INF/")])
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(out, "res")
    if not os.path.isdir(res):
        continue
    # aapt 1 reads neither <id name=...> nor the android:lStar attribute (API 31).
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                path = os.path.join(root, f)
                text = open(path, encoding="utf-8").read()
                fixed = "".join(l for l in text.replace("<id name=", '<item type="id" name=')
                                .splitlines(True) if "android:lStar" not in l)
                if fixed != text:
                    open(path, "w", encoding="utf-8").write(fixed)
    res_dirs.append(res)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", framework, "-F", os.path.join(target, "resources.apk"), "-J", gen]
extra = sorted(set(packages) - {"com.example.karma"})
if extra:
    cmd += ["--extra-packages", ":".join(extra)]
subprocess.run(cmd, check=True)

def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m:
            cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m:
            out[(cls, m.group(1))] = int(m.group(2), 16)
    return out

generated = os.path.join(gen, "com/example/karma/R.java")
made, kept = ids(generated), ids(os.path.join(base, "src/main/java/com/example/karma/R.java"))
wrong = [f"R.{c}.{n}: aapt 0x{made[(c, n)]:08x}, R.java 0x{v:08x}"
         for (c, n), v in kept.items() if (c, n) in made and made[(c, n)] != v]
if wrong:
    sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))
os.remove(generated)
