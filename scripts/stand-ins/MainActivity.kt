// Build stand-in, not app code: the bare class that the notification services open. The start issue
// writes the real MainActivity; scripts/android-build.sh compiles this file only while
// src/main/java/com/example/MainActivity.kt is on scripts/not-compiled.txt.
package com.example

class MainActivity : androidx.activity.ComponentActivity()
