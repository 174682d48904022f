package com.mivorio.dev805483.app912635;

/** Another name of IdGenerator. */
public class RequestCodes extends IdGenerator {
}
