package staging;

public class PDBArtistRecord
{
	public int artistID; 
	public int trackCount; 
	public int sourceCount; 
	public int[] sourceOffset;
	public String name;
	
	/**
	 * Written byte length: 12 header bytes, 4 per offset, then name.
	 */
	public int size()
	{
		int returnSize = 12;  // Fixed header
		
		returnSize += (sourceOffset.length*4); // Sources list
		returnSize += name.getBytes().length; // Null terminated 'name', as written
		
		return returnSize;
	}
	
}
