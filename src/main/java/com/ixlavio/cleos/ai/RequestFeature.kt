package com.ixlavio.cleos.ai

/** A part of a chat request that an endpoint may refuse. */
enum class RequestFeature { Thinking, Tools, Images }
