#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts each AAR's classes in target/classes, links the app's and
# the libraries' resources with aapt2 into target/app.apk (read by Robolectric) keeping R.java's ids, compiles the
# libraries' R classes, and makes the key store of the portal stand-in (stubs/) when it is missing.
set -euo pipefail
t=target
mkdir -p $t/classes $t/gen
[ -f "$1" ] || keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass changeit -alias portal -keyalg RSA \
  -dname CN=portal.example -ext san=dns:portal.example -validity 3650
libs=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.flat.zip"
    libs+=(-R "$d.flat.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt2 compile --dir src/main/res -o $t/app.flat.zip
awk '/static final class/ { type = $5 }
  /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
    print "com.allaren.wifiexpresapp:" type "/" name " = " $6 }' src/main/java/com/allaren/wifiexpresapp/R.java > $t/stable-ids.txt
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt2 link -o $t/app.apk --manifest src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay "${libs[@]}" -R $t/app.flat.zip --stable-ids $t/stable-ids.txt --java $t/gen \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
