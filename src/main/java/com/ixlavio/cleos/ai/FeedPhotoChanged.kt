package com.ixlavio.cleos.ai

/** 动态配图安排已改变时抛出，用于中止当前的发帖。 */
class FeedPhotoChanged : Exception("动态配图安排已改变")
