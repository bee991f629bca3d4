package ee.alnera.composeai.rcembedded.player

/** Source of an image the player will render. */
interface RcImageSource
