#!/usr/bin/env bash
# The Android steps Maven lacks; exec-maven-plugin runs this in generate-sources,
# after maven-dependency-plugin listed the project's AAR files in target/aars.txt.
#  1. unpack each AAR; its classes.jar goes into target/classes, since Maven puts
#     no AAR on a class path
#  2. aapt: app + library resources -> target/resources.ap_ (what Robolectric loads)
#     and R.java for every library package that has resources, same ids
#  3. javac those library R classes into target/classes (the app's own R.java is
#     hand-written in src/main/java, and aapt's copy of it is dropped)
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/r"
mkdir -p "$T/aar" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # all AAR classes (test-only ones too) go to target/classes: in target/test-classes
  # Surefire would take library classes named *Test for tests
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# aapt (v1) does not know aapt2's <id name=".."/>, nor android:lStar (API 31; the
# framework-res here is API 29), which androidx.core's ColorStateListItem names:
# turn that into an app attr android_lStar, so that R.styleable keeps the field
# ColorStateListItem_android_lStar that androidx.core's code reads.
grep -rlZ --include='*.xml' -e '<id name=' -e 'android:lStar' "$T/aar" | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#'

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" -I "$FW" \
  -J "$T/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# the app's R.java is hand-written with fixed ids (res/values/public.xml pins them in
# aapt): check that each of its ids that aapt defines is the one aapt gave (R.java's
# xml.file_paths names a resource that nothing uses), then drop aapt's copy
ids() { awk '/class [a-z]+/ { match($0, /class [a-z]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
  /int [A-Za-z0-9_]+ *= *0x/ { gsub(/[ ;]/, ""); sub(/.*int/, ""); print c "." $0 }' "$1" | LC_ALL=C sort -t= -k1,1; }
bad=$(LC_ALL=C join -t= <(ids "src/main/java/${APP_PKG//.//}/R.java") <(ids "$T/r/${APP_PKG//.//}/R.java") | awk -F= '$2 != $3')
[ -z "$bad" ] || { echo "R.java ids that aapt assigned differently (fix res/values/public.xml):" >&2; echo "$bad" >&2; exit 1; }
rm "$T/r/${APP_PKG//.//}/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
