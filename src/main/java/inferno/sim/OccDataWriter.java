/*
 * Writes one occupant agent's time history as a comma-separated text file. The constructor fixes
 * the file name. open must run before writeHeader and writeFrame, since both print to the stream
 * it creates, and close releases it. writeHeader emits two rows, column names and then units:
 * fixed base columns followed by one column per quantity OccEnvData supports. Each writeFrame call
 * emits one row in that same column order, taking position, speed, distance and node from the
 * agent and environmental values from OccEnvData.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ai.IIdleGoal;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

public class OccDataWriter implements Serializable, Closeable
{
    private static final long serialVersionUID = 1L;
    private OccAgent d_oa;
    private KB d_kb;
    private SerializedOutputStream d_stream;
    /**
     * Transient, so after deserialization it is null until open is called again.
     */
    private transient PrintStream d_out;

	public OccDataWriter(KB kb, OccAgent oa)
	{
		d_kb = kb;
		d_oa = oa;
		d_out = null;

		// The "{id}" placeholder in the configured path becomes the occupant id padded to five
		// digits plus its name, e.g. id 42 named "A" gives "00042_A".
		String filename = d_kb.getParams().out_occ_individual.replace( "{id}", String.format( "%05d_%s", d_oa.getOcc().id,  d_oa.getOcc().name ) );
		d_stream = new SerializedOutputStream( filename );
	}

	public void open( Param param ) throws FileNotFoundException
	{
		// Both write methods print to this stream, so this call must come before them.
		d_out = Output.openTxtStream( d_stream );
	}

	@Override
	public void close()
	{
		Output.close( d_out );
	}

	public void writeHeader()
	{
		List<String> headers = new ArrayList<>();
		List<String> units = new ArrayList<>();

		// Base parts.

		headers.add("t");            units.add("s"  );
		headers.add("id");           units.add(""   );
		headers.add("name");         units.add(""   );
		headers.add("active");       units.add(""   );
		headers.add("x");            units.add("m"  );
		headers.add("y");            units.add("m"  );
		headers.add("z");            units.add("m"  );
		headers.add("v");            units.add("m/s");
		headers.add("distance");     units.add("m"  );
		headers.add("location");     units.add(""   );

		// Environmental data.

		OccEnvData oed = d_kb.getOccEnvData();
		// writeFrame walks the same map, so each environmental value lands under its own header.
		for ( OccEnvData.QInfo qi : oed.getSupportedQuantities().values() )
		{
			headers.add( qi.fdsName );
			units.add( qi.unit );
		}

		// Quote every field.

		UnaryOperator<String> quotify = ( String s ) -> { return "\"" + s + "\""; };
		// Every header and unit is quoted, empty units included.
		headers.replaceAll( quotify );
		units.replaceAll( quotify );

		String line1 = String.join( "," , headers );
		String line2 = String.join( "," , units );

		d_out.println( line1 );
		d_out.println( line2 );

		d_out.flush();
	}

	private static String strFormatValue( String format, String nanDefault, double value )
	{
		// NaN is swapped for nanDefault instead of being formatted; Locale.ENGLISH keeps a period
		// as the decimal mark, so a locale comma cannot split a CSV field.
		return Double.isNaN( value ) ? nanDefault : String.format( Locale.ENGLISH, format, value );
	}

	public void writeFrame( double time )
	{
		// Base parts.

		String name = d_oa.getOcc().name;
		// Active only when the current goal is not an idle goal and the agent is not done.
		String active = ( !( d_oa.getCurrentGoal() instanceof IIdleGoal ) && !d_oa.isDone() ? "1" : "0" );
		ANode node = d_oa.getOcc().curNode;
		String location = ( node == null ? "" : node.name );

		Map<String,String> record = new LinkedHashMap<>();

		Map<String,String> map = new LinkedHashMap<>();
		map.put( "t(s)",          strFormatValue( "%f", " ", time ) );
		map.put( "id",            "" + d_oa.getId() );
		map.put( "name",          name );
		map.put( "active",        active );
		map.put( "x(m)",          strFormatValue( "%f", " ", d_oa.getPos().x ) );
		map.put( "y(m)",          strFormatValue( "%f", " ", d_oa.getPos().y ) );
		map.put( "z(m)",          strFormatValue( "%f", " ", d_oa.getPos().z ) );
		map.put( "v(m/s)",        strFormatValue( "%f", " ", d_oa.getVel().length() ) );
		map.put( "distance(m)",   strFormatValue( "%f", " ", d_oa.getOcc().totalDistanceMeters ) );
		map.put( "location",      location );

		// The order here must match the base columns in writeHeader.
		List<String> strings = new ArrayList<>();
		strings.add( strFormatValue( "%f", " ", time ) );
		strings.add( "" + d_oa.getId() );
		strings.add( name );
		strings.add( active );
		strings.add( strFormatValue( "%f", " ", d_oa.getPos().x ) );
		strings.add( strFormatValue( "%f", " ", d_oa.getPos().y ) );
		strings.add( strFormatValue( "%f", " ", d_oa.getPos().z ) );
		strings.add( strFormatValue( "%f", " ", d_oa.getVel().length() ) );
		strings.add( strFormatValue( "%f", " ", d_oa.getOcc().totalDistanceMeters ) );
		strings.add( location );

		// Environmental data.

		OccEnvData oed = d_kb.getOccEnvData();
		Map<String, OccEnvData.QInfo> envMap = oed.getSupportedQuantities();
		Map<OccEnvData.QInfo, Double> oedVals = oed.getValues( d_oa );

		for ( OccEnvData.QInfo qi : envMap.values() )
		{
			// From the FDS output end time onward, environmental columns are left empty instead of
			// repeating the last stored values.
			if ( time < d_kb.getFdsOutputData().getEndTime() )
			{
				strings.add( strFormatValue( "%f", " ", oedVals.get( qi ) ) );
			}
			else
			{
				// Past the end of the FDS output data.
				strings.add( "" );
			}
		}

		// Quote everything which isn't a number.

		UnaryOperator<String> quotify = ( String s ) -> { return isNumeric( s ) ? s : "\"" + s + "\""; };
		// Numbers stay bare and the rest is quoted, so a NaN placeholder " " is written quoted.
		strings.replaceAll( quotify );

		String line = String.join( "," , strings );
		d_out.println( line );

		d_out.flush();
	}

	private static boolean isNumeric( String s )
	{
		// True only when an English-locale parse consumes the whole string; for "12abc" parsing
		// stops at index 2, so the string is quoted.
		NumberFormat nfmt = NumberFormat.getInstance( Locale.ENGLISH );
		ParsePosition pos = new ParsePosition( 0 );
		nfmt.parse( s, pos );
		return s.length() == pos.getIndex();
	}
}
