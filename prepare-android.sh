#!/bin/sh
# Resolves the AndroidX libraries with Ivy ($1 is its jar), unpacks their classes into target/ as an
# APK holds them, and builds the resources and R classes with Debian's aapt.
set -e
java -jar "$1" -ivy ivy.xml -retrieve 'lib/[conf]/[artifact]-[revision].[ext]' -sync -warn
rm -rf target/aar target/gen; mkdir -p target/aar target/gen target/classes target/test-classes
res=; pkgs=
for f in lib/test/*; do
  n=$(basename "$f"); out=target/test-classes
  [ -e "lib/default/$n" ] && out=target/classes
  case "$n" in
    *.jar) unzip -qo "$f" -d $out ;;
    *.aar) d=target/aar/${n%.aar}; unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
      if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
      fi ;;
  esac
done
aapt package -m -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/gen -F target/app.ap_
javac -nowarn -d target/classes $(find target/gen -name '*.java')
