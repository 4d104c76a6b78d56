#!/usr/bin/env bash
# Run by the build in target/: unpacks the AARs (their classes into classes/), makes R with aapt, and
# makes the server stand-in's keystore and hosts file.  Args: project dir, framework-res.apk.
set -e
base=$1 framework=$2
mkdir -p aar classes r
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  case $d in aar/appcompat*|aar/support*|aar/play-services*|aar/firebase*)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)");;
  esac
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.ap_
[ -f site.p12 ] || keytool -genkeypair -keystore site.p12 -storepass changeit -keyalg RSA -alias site \
  -dname CN=portal.example -ext SAN=dns:portal.example,dns:shop.example -validity 3650
echo '127.0.0.1 portal.example shop.example' > hosts
