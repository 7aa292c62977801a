/*
 * Builds sample output for a delete operation without calling Salesforce: a random id wrapped in a
 * SimpleResult map.
 */
package org.mule.extension.salesforce.internal.sampledata;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;

import org.mule.extension.salesforce.internal.operation.citizen.SimpleResult;
import org.mule.extension.salesforce.internal.service.util.RandomString;
import org.mule.sdk.api.data.sample.SampleDataException;
import org.mule.sdk.api.data.sample.SampleDataProvider;
import org.mule.sdk.api.runtime.operation.Result;

public class DeleteIdResultSampleDataProvider implements SampleDataProvider<Map<String, Object>, Serializable> {

  /**
   * The format is "00", a two-digit number, one letter, "0000", then the random string, for
   * example 42 and 'K' give "0042K0000" followed by that string.
   */
  private static final String RANDOM_ID_FORMAT = "00%02d%c0000%s";

  @Override
  public String getId() {
    return this.getClass().getSimpleName();
  }

  @Override
  public Result<Map<String, Object>, Serializable> getSample() throws SampleDataException {
    final Random random = new Random();
    final RandomString randomString = new RandomString(9,random);
    final String PERMITTED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    //Random id that matches SF Id format
    final String generatedId = String.format(RANDOM_ID_FORMAT, random.nextInt(80)+10,
        PERMITTED_CHARACTERS.charAt(random.nextInt(PERMITTED_CHARACTERS.length())), randomString.nextString());

    SimpleResult simpleResult = new SimpleResult(generatedId);
    return Result.builder().output(simpleResult.toMap()).build();
  }
}
