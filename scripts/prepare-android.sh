#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that Maven copied into target/aars and
# target/test-aars, puts their classes into target/classes and target/test-classes, and builds the
# Android resources (R classes and target/resources.ap_ with the assets) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

unpack_classes() { # aar, unpack folder, classes folder
    unzip -qo "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$3"
    done
    return 0
}

resources=()
packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unpack_classes "$aar" "$dir" "$out/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id> element and no android:lStar (framework-res.apk is API 29).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        resources+=(-S "$dir/res")
    fi
done
for aar in "$out"/test-aars/*.aar; do
    unpack_classes "$aar" "$out/aar/test-$(basename "$aar" .aar)" "$out/test-classes"
done

mkdir -p "$out/assets/databases"
rm -f "$out/assets/databases/pravila.db"
python3 -c "import sqlite3, sys; sqlite3.connect(sys.argv[2]).executescript(open(sys.argv[1], encoding=\"utf-8\").read())" src/main/sql/pravila.sql "$out/assets/databases/pravila.db"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^ro\.priretro\.pravila$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The app's own R.java is in src/main/java; aapt's copy has the same ids (res/values/public.xml).
rm -f "$out/generated-sources/r/ro/priretro/pravila/R.java"
