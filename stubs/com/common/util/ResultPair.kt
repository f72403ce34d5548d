// Stand-in for the utility library com.common.util (not served): a result and its second value.
package com.common.util

data class ResultPair<out A, out B>(val first: A, val second: B)
