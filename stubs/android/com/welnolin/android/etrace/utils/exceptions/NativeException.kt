// Stand-in for the error that the ID-scan SDK's native document engine (not served) raises.
package com.welnolin.android.etrace.utils.exceptions

class NativeException(message: String) : Exception(message)
