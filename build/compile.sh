#!/usr/bin/env bash
# Builds the app for Robolectric: unpacks the AARs, runs aapt (R classes and the resource apk),
# compiles the Kotlin (with the Android Extensions plugin) and then the Java sources into target/classes.
# Called by the pom (antrun, compile phase) with CP = compile class path, KCP = kotlinc's class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${TARGET:-target}; C=$T/classes; G=$T/generated-sources/r
mkdir -p $C $G $T/aar
echo "$CP" > $T/cp.txt; echo "$KCP" > $T/kcp.txt

# 1. AARs (copied by maven-dependency-plugin to target/aars): classes into target/classes, res for aapt.
RES=(-S src/main/res); PKGS=()
for a in ${AARS:-$T/aars}/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d"; A=$(realpath "$a"); (cd "$d" && jar xf "$A"); fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && J=$(realpath "$j") && (cd $C && jar xf "$J"); done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf $C/META-INF/*.SF $C/META-INF/*.RSA $C/META-INF/*.DSA

# 2. Resources: R classes and the resource apk; Robolectric finds them through test_config.properties.
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -M src/main/AndroidManifest.xml -A src/main/assets "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $G -F $T/resources.ap_
mkdir -p $C/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evrovia.riiser\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(realpath $T)/resources.ap_" > $C/com/android/tools/test_config.properties

# 3. Sources: everything under src/main/java and stubs/src but the files that build/excluded.txt lists.
{ find src/main/java stubs/src -name '*.kt' -o -name '*.java' 2>/dev/null || true; } | sort > $T/all-sources.txt
grep -v '^#' "${EXCLUDED:-build/excluded.txt}" | sed '/^$/d' | sort > $T/excluded-sorted.txt
comm -23 $T/all-sources.txt $T/excluded-sorted.txt > $T/sources.txt
find $G -name '*.java' >> $T/sources.txt
KT=$(grep -c '\.kt$' $T/sources.txt || true)

# 4. Kotlin first (it reads the Java sources), then javac with the Kotlin classes on the class path.
rm -rf $T/kotlin-classes $T/java-classes; mkdir -p $T/kotlin-classes $T/java-classes
CPALL="$C:$CP"
if [ "$KT" -gt 0 ]; then
  KAE=$(tr ':' '\n' <<< "$KCP" | grep '/kotlin-android-extensions-[0-9]')
  java -Xmx3g -Xss16m -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn -nowarn \
    -Xplugin="$KAE" -P plugin:org.jetbrains.kotlin.android:package=com.evrovia.riiser \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -cp "$CPALL" -d $T/kotlin-classes @$T/sources.txt
fi
grep '\.java$' $T/sources.txt > $T/java-sources.txt || true
javac --release 17 -nowarn -encoding UTF-8 -proc:none -cp "$T/kotlin-classes:$CPALL" -d $T/java-classes @$T/java-sources.txt
cp -r $T/kotlin-classes/. $T/java-classes/. $C/
