// Stand-in for the uni-app runtime's component description handed to native components.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
