// Stand-in for MultiStateSwitch (not served here): one state of the switch.
package j3

class e_2(val text: String)
