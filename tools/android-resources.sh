#!/usr/bin/env bash
# Build step of pom.xml: opens the support library AARs that Maven copied to target/aar, puts their
# classes on the class paths, and runs Debian's aapt over the app's and the AARs' resources: R.java for
# the app, for each AAR package and for de.elvivio.widget, the packed resources.ap_ and the
# test_config.properties through which Robolectric finds them. The stand-ins of stubs/libs bring
# resources of their own.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

open_aars() {  # $1 folder of .aar files, $2 where their classes go
	mkdir -p "$2"
	for aar in "$1"/*.aar; do
		dir=${aar%.aar}
		rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
		done
	done
}

open_aars "$target/aar/main" "$target/classes"
open_aars "$target/aar/test" "$target/test-classes"

res_args=(-S "$base/src/main/res" -S "$base/stubs/libs/res")
packages=de.elvivio.widget:com.appyvet.rangebar
for dir in "$target"/aar/main/*/; do
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
	[ -f "$dir/R.txt" ] && packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done

mkdir -p "$target/generated-sources/r" "$target/android"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
	-M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
	--extra-packages "$packages" -I "$framework" -F "$target/android/resources.ap_"
# the app's Manifest class is one of its sources already
rm -f "$target/generated-sources/r/de/velverex/messenger/Manifest.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=de.velverex.messenger
PROPS
