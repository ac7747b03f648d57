// Stand-in for the uni-app runtime's page instance handed to native components.
package io.dcloud.feature.uniapp

open class UniSDKInstance
