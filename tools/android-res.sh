#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after maven-dependency-plugin copied
# every AAR to target/aar/{main,test}/<artifact>.aar.  Needs Debian's aapt + framework-res:
#   apt-get install -y aapt android-framework-res
# 1. AAR classes.jar + libs/*.jar -> unzipped into target/classes (main) / target/test-classes (test),
#    so they are on Kotlin's and Surefire's class paths without any class-path plumbing.
# 2. App + AAR resources -> target/resources.ap_ (Robolectric's android_resource_apk).
# 3. R classes for the app package and every AAR package (same ids), compiled into target/classes.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

S=() P=()
for aar in $T/aar/*/*.aar; do
  d=${aar%.aar} dest=$T/classes; [[ $aar == $T/aar/test/* ]] && dest=$T/test-classes
  rm -rf $d && unzip -qo $aar -d $d
  mkdir -p $dest
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ -f $jar ] || continue
    unzip -qo $jar -d $dest || [ $? = 1 ]  # 1 = warning only (e.g. an empty classes.jar)
  done
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  [ -d $d/res ] || continue
  # Debian's aapt is Android 10's: it rejects the <id name=.../> short form and the API 31 attr android:lStar.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  S+=(-S $d/res)
done
APP_RES=(); [ -d src/main/res ] && APP_RES=(-S src/main/res)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${APP_RES[@]}" -A src/main/assets "${S[@]}" -I $FW \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${P[*]}")"
# keep the R field that androidx.core's ColorStateListInflaterCompat reads (aliased to its app:lStar twin)
sed -i -E 's/^( +public static final int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/' \
  $(grep -rl ColorStateListItem_lStar $T/generated-sources/r)
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name R.java)
