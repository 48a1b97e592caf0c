package com.ixlavio.cleos.ai

/** The two daily greetings [Later] sends: good night and good morning. */
enum class Greeting { Night, Morning }
