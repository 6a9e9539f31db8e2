#!/bin/sh
# Does the part of the Android build that Maven lacks: puts the classes of the AARs that Maven copied
# to target/aar (target/aar-test) on the class path, and links the app's resources with the AARs'
# resources by Debian's aapt2 into target/app.ap_, with an R class for each library.
set -e
cd target
rm -rf aar-x flat generated-sources/r
mkdir -p aar-x flat generated-sources/r classes test-classes
pakety=""
for a in aar/*.aar aar-test/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case "$a" in aar/*) c=classes ;; *) c=test-classes ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$c"
  [ "$c" = classes ] || continue
  pakety="$pakety:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  # Debian's framework resources (API 29) lack android:lStar (API 31).
  [ ! -d "$d/res" ] || { sed -i '/android:lStar/d' "$d/res/values/values.xml" 2>/dev/null || true; aapt2 compile --dir "$d/res" -o "flat/$(basename "$d").zip"; }
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link --warn-manifest-validation -o app.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  --auto-add-overlay $(for f in flat/*.zip; do [ "$f" = flat/app.zip ] || echo "-R $f"; done) flat/app.zip \
  --java generated-sources/r --extra-packages "${pakety#:}"
rm -r generated-sources/r/cz
# The stub update server's folder, with the stand-in client APK that it serves.
rm -rf server && cp -r ../stubs/server server
aapt2 link -o server/updates/pluskasa_client/pluskasa-client.apk -I /usr/share/android-framework-res/framework-res.apk --manifest ../stubs/client/AndroidManifest.xml
