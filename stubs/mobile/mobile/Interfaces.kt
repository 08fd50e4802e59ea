// Stand-in for the native core's callback interfaces (package `mobile`), implemented by the app.
package mobile

interface SocketBinder { fun bind(fd: Long) }

interface FlowOwner { fun owner(protocol: Long, local: String, localPort: Long, remote: String, remotePort: Long): Long }

interface ResearchObserver {
    fun allowed(): Boolean
    fun ownerForUID(uid: Long): String
    fun owner(protocol: Long, local: String, localPort: Long, remote: String, remotePort: Long): String
}
