package com.quavilio.app.sdk

/** ViewNode under the name its toString gives. */
typealias NView = ViewNode
