package staging;

public class PDBTrackRecord 
{
	public int fid;
	public int artistID;
	public String data;
	
	/**
	 * Written length: fid and artistID (8 bytes) plus the terminated data.
	 */
	public int size()
	{
		int returnSize = 8; // Fixed header
		
		returnSize += data.getBytes().length;  // Null terminated 'data', as written
		
		return returnSize;
	}
}
