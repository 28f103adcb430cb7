#!/usr/bin/env bash
# Puts the classes of every AAR on the class paths and makes R (and the resource package that
# Robolectric reads) with Debian's aapt. Maven cannot open .aar files itself.
# Usage: prepare.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

extract() { # <aar folder> <class output>
	mkdir -p "$2"
	find "$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
		dir="${aar%.aar}"
		rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
		done
	done
	rm -rf "$2/META-INF"
}
extract "$target/aars/main" "$target/classes"
extract "$target/aars/test" "$target/test-classes"

sherlock=$(dirname "$(find "$target/aars/main" -path '*actionbarsherlock*' -name AndroidManifest.xml | head -1)")
compat=$(dirname "$(find "$target/aars/main" -path '*support-compat*' -name AndroidManifest.xml | head -1)")
rm -f "$target/resources.ap_"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" -S "$sherlock/res" -S "$compat/res" \
	-A "$base/src/main/assets" \
	-I "$framework" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_" \
	--extra-packages com.actionbarsherlock:android.support.compat 2>&1 | grep -v iCCP || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.amctv.gameofarms.armyourself
PROPS
