#!/usr/bin/env python3
"""Takes the Android libraries the app needs from Maven, as Gradle would, and makes what Maven can't.

Maven puts no AAR on a class path and its POM-only view of these libraries clashes, so this script
resolves them itself (highest version of each library wins, a POM's dependencyManagement counts as
a constraint), merges every classes.jar into target/android/libs.jar, runs Debian's aapt over the
app's and the libraries' res/ to make target/android/resources.ap_ and the libraries' R classes,
and writes the test_config.properties that points Robolectric at them.
"""
import io, os, re, shutil, subprocess, sys, tempfile, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "android")
REPO = os.path.expanduser("~/.m2/repository")
LIBRARIES = [l.split() for l in open(os.path.join(ROOT, "android", "libraries.txt")) if l.strip() and not l.startswith("#")]
# Maven brings these itself (pom.xml), at its own versions.
MAVEN_GROUPS = ("org.jetbrains.kotlin", "org.jetbrains.kotlinx", "junit", "org.hamcrest", "org.robolectric")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def fetch(group, artifact, version, ext):
    path = os.path.join(REPO, *group.split("."), artifact, version, f"{artifact}-{version}.{ext}")
    return path if os.path.exists(path) else None


ASKED = set()


def download(wanted):
    """Has Maven bring (group, artifact, version, type) into the local repository from wherever it is set
    to take them: one run lists them all in a throw-away POM, without their own dependencies. Maven
    keeps one version of a library per run, so another version of it waits for the next run."""
    wanted = set(wanted) - ASKED
    while wanted:
        batch = {}
        for w in sorted(wanted):
            batch.setdefault(w[:2], w)
        dependencies = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
                               "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                               for g, a, v, t in batch.values())
        with tempfile.TemporaryDirectory() as folder:
            with open(os.path.join(folder, "pom.xml"), "w") as f:
                f.write("<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>"
                        f"<dependencies>{dependencies}</dependencies></project>")
            # What isn't served fails the run but stays missing, which the caller tells.
            subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(folder, "pom.xml"), "org.apache.maven.plugins:maven-dependency-plugin:3.11.0:resolve"],
                           capture_output=True)
        ASKED.update(batch.values())
        wanted -= set(batch.values())


class Missing(Exception):
    """A POM that isn't in the local repository yet."""


def key(version):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r"[.\-]", version)]


def strip(tag):
    return tag.split("}")[-1]


def child(node, name):
    for c in node:
        if strip(c.tag) == name:
            return c
    return None


def text(node, name, default=""):
    c = child(node, name) if node is not None else None
    return (c.text or "").strip() if c is not None else default


POMS = {}


def pom(group, artifact, version):
    """Returns (packaging, dependencies, constraints) of one POM, with its parents' properties."""
    if (group, artifact, version) in POMS:
        return POMS[(group, artifact, version)]
    path = fetch(group, artifact, version, "pom")
    if path is None and (group, artifact, version, "pom") in ASKED:
        sys.exit(f"not served: {group}:{artifact}:{version}")
    if path is None:
        raise Missing((group, artifact, version, "pom"))
    project = ET.parse(path).getroot()
    props = {"project.version": version, "project.groupId": group, "version": version}
    managed = {}
    parent = child(project, "parent")
    if parent is not None:
        _, _, parent_managed, parent_props = pom(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
        props.update(parent_props); managed.update(parent_managed)
    for p in child(project, "properties") or []:
        props[strip(p.tag)] = (p.text or "").strip()

    def value(s):
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
        return s

    def entries(node):
        for d in (node if node is not None else []):
            g, a = value(text(d, "groupId")), value(text(d, "artifactId"))
            v = re.sub(r"[\[\]()]", "", value(text(d, "version"))).split(",")[0]
            yield g, a, v, text(d, "scope", "compile"), text(d, "optional") == "true"

    dm = child(project, "dependencyManagement")
    for g, a, v, scope, _ in entries(child(dm, "dependencies") if dm is not None else None):
        if scope != "import" and v:
            managed[(g, a)] = v
    deps = []
    for g, a, v, scope, optional in entries(child(project, "dependencies")):
        if scope in ("compile", "runtime") and not optional:
            deps.append((g, a, v or managed.get((g, a), "")))
    result = (text(project, "packaging", "jar"), deps, managed, props)
    POMS[(group, artifact, version)] = result
    return result


def resolve():
    chosen = {}
    while True:
        seen, queue, later, missing = {}, [(g, a, v) for g, a, v in LIBRARIES], [], set()
        while queue or later:
            if not queue:
                # One Maven run a round brings the POMs that this round lacked.
                download(missing)
                queue, later, missing = later, [], set()
            g, a, v = queue.pop()
            v = max(v, chosen.get((g, a), v), key=key)
            if (g, a) in seen and key(seen[(g, a)]) >= key(v):
                continue
            try:
                _, deps, managed, _ = pom(g, a, v)
            except Missing as m:
                missing.add(m.args[0])
                later.append((g, a, v))
                continue
            seen[(g, a)] = v
            # A multiplatform library's root (collection) and its platform part (collection-jvm)
            # move together, as Gradle's module metadata makes them.
            base = re.sub(r"-(jvm|android)$", "", a)
            if base != a and (g, base) in seen and key(v) > key(seen[(g, base)]):
                queue.append((g, base, v))
            for (mg, ma), mv in managed.items():
                if (mg, ma) in seen and key(mv) > key(seen[(mg, ma)]):
                    queue.append((mg, ma, mv))
            queue += [d for d in deps if not d[0].startswith(MAVEN_GROUPS)]
        if seen == chosen:
            return chosen
        chosen = seen


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def main():
    chosen = resolve()
    known = framework_attrs()
    shutil.rmtree(OUT, ignore_errors=True)
    os.makedirs(OUT)
    entries, services, res_dirs, packages = {}, {}, [], []
    download((g, a, v, "aar" if pom(g, a, v)[0] == "aar" else "jar") for (g, a), v in chosen.items()
             if pom(g, a, v)[0] != "pom" and not (fetch(g, a, v, "aar") or fetch(g, a, v, "jar")))
    for (g, a), v in sorted(chosen.items()):
        packaging = pom(g, a, v)[0]
        order = ["aar", "jar"] if packaging == "aar" else ["jar", "aar"]
        path = next((p for p in (fetch(g, a, v, ext) for ext in order) if p), None)
        if path is None:
            continue
        jars = []
        if path.endswith(".aar"):
            aar = zipfile.ZipFile(path)
            names = aar.namelist()
            jars = [aar.read(n) for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                target = os.path.join(OUT, "aar", f"{g}.{a}")
                aar.extractall(target, [n for n in names if n.startswith("res/")])
                for folder, _, files in os.walk(os.path.join(target, "res")):
                    for name in files:
                        if name.endswith(".xml") and os.path.basename(folder).startswith("values"):
                            path = os.path.join(folder, name)
                            # Debian's aapt knows ids only in their older form, and its framework
                            # (API 29) lacks some newer attributes, which are left out.
                            data = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', open(path).read())
                            data = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in known else "", data)
                            data = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if m.group(1) in known else "", data)
                            open(path, "w").write(data)
                res_dirs.append(os.path.join(target, "res"))
                manifest = aar.read("AndroidManifest.xml").decode()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        else:
            jars = [open(path, "rb").read()]
        for data in jars:
            with zipfile.ZipFile(io.BytesIO(data)) as jar:
                for n in jar.namelist():
                    if n.endswith("/") or n.endswith("MANIFEST.MF") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n):
                        continue
                    if n.startswith("META-INF/services/"):
                        services[n] = services.get(n, b"") + jar.read(n) + b"\n"
                    elif n not in entries:
                        entries[n] = jar.read(n)
    with zipfile.ZipFile(os.path.join(OUT, "libs.jar"), "w", zipfile.ZIP_DEFLATED) as out:
        for n, data in list(entries.items()) + list(services.items()):
            out.writestr(n, data)
    gen = os.path.join(OUT, "gen")
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
               "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        command += ["-S", d]
    # The assets go into the resource apk too, where Robolectric reads them.
    command += ["-A", os.path.join(ROOT, "src/main/assets"), "-I", FRAMEWORK, "-F", os.path.join(OUT, "resources.ap_"), "-J", gen,
                "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)
    # The app's own R.java is part of its sources, with the ids that public.xml pins.
    os.remove(os.path.join(gen, "com", "mimetro", "app", "R.java"))
    config = os.path.join(OUT, "config", "com", "android", "tools")
    os.makedirs(config)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={OUT}/resources.ap_\n"
                f"android_merged_assets={ROOT}/src/main/assets\n"
                "android_custom_package=com.mimetro.app\n")


if __name__ == "__main__":
    main()
