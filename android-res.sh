#!/usr/bin/env bash
# Does Gradle's Android resource work for Maven (run by pom.xml): unpacks the AARs copied to
# target/aars, puts their classes in target/classes, links the app's, Capacitor's and the AARs'
# res with Debian's aapt into target/resources.apk with an R class for each library package,
# with the app's and Capacitor's assets. Usage: android-res.sh APPLICATION_ID CAPACITOR_MAIN_DIR
set -e
cap=$2
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # aapt knows only the long form of aapt2's <id name=".."/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    [ ! -s "$dir/R.txt" ] || packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
sed "s/\${applicationId}/$1/g" src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml "${res[@]}" -A src/main/assets -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.apk
# The app's own R.java is kept by hand in src/main/java.
rm -r "target/generated-sources/r/${1//.//}"
