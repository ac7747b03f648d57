// Stand-in for the uni-app runtime's error types (io.dcloud.uniapp): the error object a plug-in
// hands to fail / onError callbacks.
package io.dcloud.uniapp

import io.dcloud.uts.UTSObjectLike

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
    var data: Any?
}

open class UniError() : Exception(), IUniError, UTSObjectLike {
    override var errSubject: String = ""
    override open var errCode: Number = 0
    override var errMsg: String = ""
    override var data: Any? = null

    override val message: String get() = errMsg
}
