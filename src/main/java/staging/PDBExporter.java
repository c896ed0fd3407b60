/*
 * Turns a comma-separated track listing into a PDB database file. populateRecords parses the input
 * into artist and track records. writeHeader writes the 78-byte header, and writeRecordList writes
 * one 8-byte entry per record plus a 2-byte filler. write then emits a 16-byte extra record, all
 * artist records and all track records, in the same order as the list entries. Each list offset is
 * a running sum of record size() values, so each size() must equal the bytes its write method
 * emits.
 */
package staging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class PDBExporter 
{
	private String PDB_NAME = "Palantir Music Database";
	private String PDB_TYPE = "DATA";
	private String PDB_CREATOR = "EmPC";
	
	/**
	 * Header bytes as written: 32 name + 2 attributes + 2 version + 6 ints of 4 (24) + 4 type + 4
	 * creator + 4 seed + 4 nextRecord + 2 record count = 78.
	 */
	private int HEADER_SIZE = 78;
	private Vector<PDBArtistRecord> artistRecords;
	private Vector<PDBTrackRecord> trackRecords;
	
	// PDB Header
	
	private byte[] name;
	/**
	 * writeHeader writes 32 minus the name length of these bytes. The 23-byte name gets 9 zeros,
	 * and a name over 32 bytes would give a negative length and throw.
	 */
	private byte[] filler = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // Pads the name to 32 bytes
	private short attributes = 0;
	private short version = 1;
	private int creationDate;
	private int modificationDate;
	private int lastBackupDate;
	private int modificationNumber = 1;
	private int appInfoID = 0;
	private int sortInfoID = 0;
	private byte[] type;
	private byte[] creator;
	// uniqueIDSeed and nextRecord are always written as zero
	private int uniqueIDSeed = 0;
	private int nextRecord = 0;
	
	/**
	 * populateRecords must run first, because the header count and the record-list offsets read
	 * both vectors. The stream passed in is closed at the end, also when reading or writing fails.
	 */
	public void write(File file,OutputStream _os) throws IOException
	{
		DataOutputStream os = new DataOutputStream(_os);

		try
		{
			System.out.println("Creating records from .csv file...");
		
			populateRecords(file);
		
			writeHeader(os);
			writeRecordList(os);
	
			// Unknown value but always seems to be 1
			os.writeInt(1);
		
			// These four ints and the leading 1 form the 16-byte extra record that writeRecordList
			// places before the artists.
			os.writeInt(artistRecords.size());  // extra stuff
			os.writeInt(artistRecords.size()+1);
			os.writeInt(trackRecords.size());
			for(int i=0;i<artistRecords.size();i++)
			{
				writeArtistRecord(os,artistRecords.get(i));
			}
		
			for(int i=0;i<trackRecords.size();i++)
			{
				writeTrackRecord(os,trackRecords.get(i));
			}
		}
		finally
		{
			os.close();
		}
	}

	private void populateRecords(File file) throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(file));

		StringTokenizer st;
		PDBTrackRecord trackRec = null;
		PDBArtistRecord artistRecord = null;
		int fid;

		String oldSource ="";
		String oldArtist ="";

		// The artistID is just a counter
		int trackCounter = 0;
		int artistCounter = 0; // ArtistID
		int sourceCounter = 0; // number of sources of the current artist
		int skipped = 0;
		int currentTracks = 0;   // number of tracks of the current artist

		// Assume at least 1 source, so create the array
		int[] sourceOffset = new int[1];

		artistRecords = new Vector<>();
		trackRecords = new Vector<>();

		try
		{
			String line = in.readLine();
			while(line != null)
			{
				st = new StringTokenizer(line,",");
				// StringTokenizer drops empty fields, so a line with an empty column has fewer
				// than 9 tokens and is counted as skipped.
				if(st.countTokens() == 9)
				{
					// Each text field gets its own terminator; duration is left bare because it is
					// rebuilt below.
					String name = st.nextToken() + "\0";
					String year = st.nextToken() + "\0";
					String source = st.nextToken() + "\0";
					String track = st.nextToken() + "\0";
					String title = st.nextToken() + "\0";
					String genre = st.nextToken() + "\0";
					String bitrate = st.nextToken() + "\0";
					String duration = st.nextToken();
			
					// Duration is in milliseconds. 754000 gives 34 s, 12 min, 0 h, so "12:34".
					// 3723000 gives 3 s, 2 min, 1 h, so "1:02:03". A non-numeric value throws and
					// aborts the whole export.
					long lduration = Long.parseLong(duration);
					long seconds = (lduration/1000) % 60;
					long minutes = (lduration/(60*1000)) % 60;
					long hours   = (lduration/(60*60*1000)) % 60;

					duration = hours > 0 ? hours + ":" : "";
					if(duration.equals("")) {
						duration = duration + minutes + ":";
					} else {
						duration = duration + (minutes < 10 ? "0" : "") + minutes + ":";
					}
					duration = duration + (seconds < 10 ? "0" : "") + seconds + "\0";

					fid = Integer.parseInt(st.nextToken());

					// Grouping is by consecutive lines. An artist that reappears after another one
					// gets a second record with a new ID.
					if(!name.equals(oldArtist))
					{
						// New artist, so print old info and store it
						if(artistRecord != null)
						{
							artistRecord.trackCount = currentTracks;
							artistRecord.sourceCount = sourceCounter;
							artistRecord.sourceOffset = sourceOffset;
							artistRecords.add(artistRecord);
							System.out.println("\nStored Artist: " + artistRecord.name);
							System.out.println("id:            " + artistRecord.artistID);
							System.out.println("trackcount:   " + artistRecord.trackCount);
							System.out.println("sourcecount:   " + artistRecord.sourceCount);
							System.out.print("sourceoffsets: ");
							for(int i=0;i<artistRecord.sourceOffset.length;i++)
							{
								System.out.print(artistRecord.sourceOffset[i] + "  ");
							}
							System.out.println("");
						}

						artistRecord = new PDBArtistRecord();
						artistRecord.name = name;
						oldArtist = artistRecord.name;
						// Clearing oldSource makes the first line of every artist open a source,
						// so sourceOffset[0] is always filled.
						oldSource = "";  // force new source
						artistRecord.artistID = artistCounter;
						currentTracks = 0;
						sourceCounter = 0;
						sourceOffset = new int[1];
						artistCounter ++;
					}

					// Check source
					if(!source.equals(oldSource))
					{
						// Each change of source within an artist stores the global index of its
						// first track. For example, tracks 5 and 6 from source A and track 7 from
						// B give sourceOffset {5,7} and sourceCount 2.
						sourceCounter ++;

						if(sourceCounter > 1)
						{
							// The array grows by exactly one per source, so its length always
							// equals sourceCount, which size() and writeArtistRecord rely on.
							sourceOffset = Arrays.copyOf(sourceOffset,sourceCounter);
						}
						// Add current tracks offset
						sourceOffset[sourceCounter-1] = trackCounter;
						oldSource = source;
					}
				
					trackRec = new PDBTrackRecord();
					trackRec.fid = fid;
					// artistRecord is non-null here, because the first accepted line always enters
					// the new-artist branch.
					trackRec.artistID = artistRecord.artistID;
					// Seven null-terminated strings joined into one block, which size() counts
					// byte for byte.
					trackRec.data = year + source + track + title + genre + bitrate + duration;

					System.out.println("");
					System.out.println("Record " + trackCounter);
					System.out.print("fid:      ");
					System.out.println(trackRec.fid);
					System.out.print("artistID: ");
					System.out.println(trackRec.artistID);
					System.out.print("data:     ");
					System.out.println(trackRec.data);
					currentTracks ++;
					trackCounter ++;
					trackRecords.add(trackRec);
					line = in.readLine();
				}
				else
				{
					skipped ++;
					line = in.readLine();
				}
			}
		
			// Don't forget the last artist!
			if(artistRecord != null)
			{
				// Artists are otherwise stored only when the next artist begins, so the final one
				// is stored here.
				artistRecord.trackCount = currentTracks;
				artistRecord.sourceCount = sourceCounter;
				artistRecord.sourceOffset = sourceOffset;
				artistRecords.add(artistRecord);
				System.out.println("\nStored Artist: " + artistRecord.name);
				System.out.println("id:            " + artistRecord.artistID);
				System.out.println("trackcount:   " + artistRecord.trackCount);
				System.out.println("sourcecount:   " + artistRecord.sourceCount);
				System.out.print("sourceoffsets: ");
				for(int i=0;i<artistRecord.sourceOffset.length;i++)
				{
					System.out.print(artistRecord.sourceOffset[i] + "  ");
				}
				System.out.println("");
			}
		}
		finally
		{
			// The reader is closed even when a parse error escapes the loop.
			in.close();
		}
		System.out.println("\nSkipped " + skipped + " records.");
	}

	private void writeHeader(DataOutputStream os) throws IOException
	{
		Calendar cal = Calendar.getInstance();
		cal.set(2036,0,1);
		Date date = new Date();
		// Adds the current epoch milliseconds to the instant set above and converts to seconds.
		// The sum exceeds int range and wraps, but writeInt emits the low 32 bits, so the file
		// holds the unsigned value.
		int now = (int)((date.getTime()+cal.getTime().getTime())/1000);
		// padded to 32 bytes
		name = PDB_NAME.getBytes();
		//length 4
		type = PDB_TYPE.getBytes();
		creator = PDB_CREATOR.getBytes();
		creationDate = now;
		modificationDate = now;
		lastBackupDate = now;

		os.write(name);
		// Zero padding fills the name field to 32 bytes and also supplies its terminator.
		os.write(filler,0,32-name.length);
		os.writeShort(attributes);  // Attributes
		os.writeShort(version);  // Version
		os.writeInt(creationDate);  // creationDate
		os.writeInt(modificationDate);  // modificationDate
		os.writeInt(lastBackupDate);  // lastBackupDate
		os.writeInt(modificationNumber);  // modificationNumber
		
		os.writeInt(appInfoID);  // Always zero?
		os.writeInt(sortInfoID);  // Always zero?
		os.write(type); // Type
		os.write(creator); // Creator
		os.writeInt(uniqueIDSeed);
	
		os.writeInt(nextRecord);
		// Entry count: the extra record, then every artist and track, matching the entries
		// writeRecordList emits. writeShort keeps only the low 16 bits.
		os.writeShort(1+artistRecords.size() + trackRecords.size());
	}
	
	// Create a list of all of the records, and a 2 byte filler at the end
	private void writeRecordList(DataOutputStream os) throws IOException 
	{
		int j=0;  // Keeps track of UniqueID
		int offset = HEADER_SIZE;

		// Full list now, even though we don't need the PDBRecord... (2 = filler?)
		offset += (8 * (1+artistRecords.size() + trackRecords.size())) + 2;
		// Info:
		os.writeInt(offset);  // Offset
		os.writeByte(0); // Attributes
		// The unique ID is the low 3 bytes of j, big-endian. The extra record uses 0, and later
		// records count up from 1.
		os.writeByte((byte)(j >> 16));  // UniqueID
		os.writeByte((byte)(j >>  8));  // UniqueID
		os.writeByte((byte)(j >>  0)); // UniqueID
		offset+=16;

		// Artist records follow the 16 byte extra record
		for(int i=0;i<artistRecords.size();i++)
		{
			j++;
			os.writeInt(offset);  // Offset
			os.writeByte(0); // Attributes
			os.writeByte((byte)(j >> 16));  // UniqueID
			os.writeByte((byte)(j >>  8));  // UniqueID
			os.writeByte((byte)(j >>  0)); // UniqueID
			
			PDBArtistRecord tmpRec = artistRecords.get(i);
			// Artist size is 12 + 4 per source offset + name bytes, which is exactly what
			// writeArtistRecord writes.
			offset += tmpRec.size();
		}
		// Track records
		for(int i=0;i<trackRecords.size();i++)
		{
			j++;
			os.writeInt(offset);  // Offset
			os.writeByte(0); // Attributes
			os.writeByte((byte)(j >> 16));  // UniqueID
			os.writeByte((byte)(j >>  8));  // UniqueID
			os.writeByte((byte)(j >>  0)); // UniqueID
			
			PDBTrackRecord tmpRec = trackRecords.get(i);
			offset += tmpRec.size();
		}
		
		// The 2-byte filler already counted in the first offset.
		os.writeShort(0);
	}

	private void writeArtistRecord(DataOutputStream os,PDBArtistRecord artistRec) throws IOException
	{
		os.writeInt(artistRec.artistID);
		os.writeInt(artistRec.trackCount);
		os.writeInt(artistRec.sourceCount);
		for(int i=0;i<artistRec.sourceOffset.length;i++)
		{
			os.writeInt(artistRec.sourceOffset[i]);
		}
		// name already ends in "\0", so the terminator is written. Both this and size() use the
		// default charset, so the byte counts agree.
		os.write(artistRec.name.getBytes());
	}
	
	private void writeTrackRecord(DataOutputStream os,PDBTrackRecord trackRec) throws IOException
	{
		os.writeInt(trackRec.fid);
		os.writeInt(trackRec.artistID);
		os.write(trackRec.data.getBytes());
	}
	
	public static void main(String[] args)
	{
		PDBExporter pdbex = new PDBExporter();
		try
		{
			// The first argument is the CSV path and the second the output path; each falls back
			// to a fixed path when absent.
			pdbex.write(new File(args.length > 0 ? args[0] : "D:\\projects\\palantir\\data\\test.csv"),new FileOutputStream(args.length > 1 ? args[1] : "D:\\projects\\palantir\\data\\palantirData.pdb"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
