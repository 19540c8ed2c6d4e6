package elsavo;

/*
** Build Number Class - Appends the build number to the version number.
*/
class BuildNo {
	static {
		// Runs once, when the class is first initialized. versionStr carries the build suffix only
		// after that.
		ElsaVo.versionStr = ElsaVo.versionStr.concat( ".15" );
	}
}
/* EOF */
