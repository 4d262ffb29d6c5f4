/*
 * Key function that returns null for every item it receives.
 */
package com.evmerix.reporter.ui

private object ReportItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
