# Run by exec-maven-plugin in generate-sources, after copy-dependencies put the AARs in target/aar:
# puts every AAR's classes on the class path (target/classes) and makes R.java + target/resources.ap_.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
S= X=
for a in $T/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes
  [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
  S="$S -S $d/res"
  X="$X:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages ${X#:} -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
