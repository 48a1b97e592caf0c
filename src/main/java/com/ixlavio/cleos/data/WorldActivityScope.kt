package com.ixlavio.cleos.data

enum class WorldActivityScope { PAIR, PUBLIC }
