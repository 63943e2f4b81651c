// Stand-in for MultiStateSwitch (not served here): one state of the switch.
package com.davidmiguel.multistateswitch

class State(val text: String)
