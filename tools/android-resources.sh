#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar (their
# classes go to target/classes) and links their resources with the app's through Debian's aapt,
# which writes R for the app, for app.widget and for each AAR package that has resources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
unpacked=$target/aar-unpacked
generated=$target/generated-sources/r
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes"
resources=(-S "$root/src/main/res")
packages=app.widget
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=.../> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
        resources+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    --extra-packages "$packages" -J "$generated" -F "$target/resources.ap_"
